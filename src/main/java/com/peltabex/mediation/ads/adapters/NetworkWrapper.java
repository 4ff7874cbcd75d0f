package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

/**
 * One ad network as the AdAdapter sees it. Subclasses report their events through the on...
 * helpers, which pass each one to the listener that the AdAdapter registers.
 */
public abstract class NetworkWrapper {
    private Listener listener;

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    @NonNull
    public abstract String getName();

    @Nullable
    public abstract String getSdkVersion();

    public abstract void init(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params);

    public abstract void loadAd(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params);

    public abstract boolean isAdAvailable();

    public abstract void displayAd();

    /**
     * Called when the app comes back after an ad was shown; nothing to do unless a network needs it.
     */
    public void resumedAfterAdDisplay() {
    }

    /**
     * True asks the AdAdapter to track the ttl and consumed state of this network's parameters.
     */
    public boolean adAdapterShouldHandleExpiryAndConsumedState() {
        return false;
    }

    /**
     * The id of the AdAdapter that wraps this network.
     */
    protected int getID() {
        return listener.getID();
    }

    protected void log(String message) {
        FuseLog.d(getClass().getSimpleName(), message);
    }

    protected void onAdLoaded() {
        listener.onAdLoaded();
    }

    protected void onAdFailedToLoad(@NonNull AdapterLoadError error) {
        listener.onAdFailedToLoad(error);
    }

    protected void onAdFailedToDisplay() {
        listener.onAdFailedToDisplay();
    }

    protected void onAdDisplayed() {
        listener.onAdDisplayed();
    }

    protected void onAdClicked() {
        listener.onAdClicked();
    }

    protected void onAdClosed() {
        listener.onAdClosed();
    }

    protected void onAdCompleted() {
        listener.onAdCompleted();
    }

    protected void onAdSkipped() {
        listener.onAdSkipped();
    }

    protected void onRewardedVideoCompleted() {
        listener.onRewardedVideoCompleted();
    }

    /**
     * Reports the keys the network was initialised with (values may be null) and the throwable, if
     * any, as an AdapterInitError under this class's name, the adapter's id and the SDK version.
     */
    protected void onAdInitFailed(@Nullable HashMap<String, String> keys, @Nullable Throwable throwable) {
        onAdInitFailed(new AdapterInitError(getClass().getName(), getID(), getSdkVersion(), keys, throwable));
    }

    protected void onAdInitFailed(@NonNull AdapterInitError error) {
        listener.onAdInitFailed(error);
    }

    /**
     * The callbacks of a network's events; AdAdapter implements it and registers itself.
     */
    public interface Listener {
        int getID();

        void onAdLoaded();

        void onAdFailedToLoad(AdapterLoadError error);

        void onAdFailedToDisplay();

        void onAdDisplayed();

        void onAdClicked();

        void onAdClosed();

        void onAdCompleted();

        void onAdSkipped();

        void onRewardedVideoCompleted();

        void onAdInitFailed(AdapterInitError error);
    }
}
