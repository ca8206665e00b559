package com.ea.sdksdk;

/**
 * Global build-time flags and limits used by the SDK runtime.
 */
public class DebugFlags {
    /**
     * Returns whether debug logging and checks are enabled.
     */
    public static final boolean isDebug() {
        // Constant false, so every debug-only log and check is skipped.
        return false;
    }
    public static final int getMinLogLevel() {
        return 0;
    }
    public static final boolean isBitmapFontSupported() {
        return true;
    }
    public static final boolean isSystemFontSupported() {
        return false;
    }

    public static final boolean isRectFontSupported() {
        return false;
    }
    public static final int getFrameRate() {
        return 25;
    }
    /** Returns the max number of loaded sounds. */
    public static final int getMaxLoadedSounds() {
        // Size limit of BaseSound's player cache. The oldest entry is dropped once it is reached.
        return 7;
    }
    /** Returns the game properties file name. */
    public static final String getConfigFileName() {
        return "mygame.properties";
    }
}
