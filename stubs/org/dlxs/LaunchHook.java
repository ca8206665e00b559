package org.dlxs;

import android.app.Activity;

/**
 * Stand-in for outside code that no package registry serves: the activity calls it last in
 * onCreate. It does nothing here.
 */
public final class LaunchHook {

    private LaunchHook() {
    }

    public static void attach(final Activity activity) {
    }
}
