/*
 * Fixed integer values for the SDK; BaseSound's starting soundId comes from hundredValue.
 */
package com.ea.sdksdk;

public class Constants {
    public static final int zeroValue() {
        return 0;
    }

    public static final byte recordRowCount() {
        return 10;
    }

    public static final int hundredValue() {
        return 100;
    }

}
