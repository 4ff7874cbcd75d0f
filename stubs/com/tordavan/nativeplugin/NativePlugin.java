// Stand-in for the game engine's Java bridge, outside code that hosts the EPS font plug-in: the
// engine's side sets its current Activity, and the plug-in reads it back with getActivity().
package com.tordavan.nativeplugin;

import android.app.Activity;

public class NativePlugin {
    private static Activity sActivity;

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }
}
