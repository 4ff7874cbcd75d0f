package com.peltabex.mediation;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * Holds the app's foreground Activity, as the ActivityMonitor last saw it resume.
 */
public class ActivityProvider {
    @Nullable
    private Activity mActivity;

    public ActivityProvider(@Nullable Activity activity) {
        mActivity = activity;
    }

    @Nullable
    public Activity get() {
        return mActivity;
    }

    public void set(@Nullable Activity activity) {
        mActivity = activity;
    }
}
