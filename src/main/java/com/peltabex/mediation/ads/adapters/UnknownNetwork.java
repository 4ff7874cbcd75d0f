package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;

/**
 * Stands for a network whose class could not be created. It reports that failure when
 * initialised and never has an ad.
 */
public class UnknownNetwork extends NetworkWrapper {
    @NonNull
    private final AdapterInitError error;

    public UnknownNetwork(@NonNull AdapterInitError error) {
        this.error = error;
    }

    /**
     * The class name that could not be created.
     */
    @NonNull
    @Override
    public String getName() {
        return error.getClassName();
    }

    @Nullable
    @Override
    public String getSdkVersion() {
        return error.getSdkVersion();
    }

    @Override
    public void init(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params) {
        onAdInitFailed(error);
    }

    @Override
    public void loadAd(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params) {
        onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                "Network class could not be created: " + error.getClassName()));
    }

    @Override
    public boolean isAdAvailable() {
        return false;
    }

    @Override
    public void displayAd() {
        onAdFailedToDisplay();
    }
}
