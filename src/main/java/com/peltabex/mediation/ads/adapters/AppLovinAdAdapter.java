/*
 * Adapts the AppLovin SDK to the NetworkWrapper contract and is the listener for its loads,
 * clicks, display, rewards and video playback. init stores the adapter in a static SparseArray
 * under its ID and gets an SDK instance for the key. loadAd then preloads either an incentivized
 * interstitial or a plain interstitial. displayAd does not show the ad itself: it starts
 * ALActivity with the adapter's ID and placement, and that activity finds the adapter again
 * through getInstance and sends every SDK event back here. One-shot flags keep onAdLoaded and
 * onAdClicked from firing twice for the same ad, and videoPlaybackEnded turns each finished or
 * partial view into completion, reward or skip events.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppLovinAdAdapter extends NetworkWrapper implements AppLovinAdClickListener, AppLovinAdDisplayListener,
        AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
    public static final String name = "AppLovin";
    public static final String PLACEMENT_ID = "placement_id";
    public static final String INSTANCE_ID = "instance_id";
    public static boolean pluginAvailable = false;
    private static final String TAG = "AppLovinAdAdapter";
    /**
     * Keyed by getID() and filled in init. This lets ALActivity, which gets only an int through
     * its Intent, reach the adapter.
     */
    private static SparseArray<AppLovinAdAdapter> instances = new SparseArray<AppLovinAdAdapter>();
    private String placementId;
    private AppLovinIncentivizedInterstitial rewardedAd;
    /**
     * isVideo and isRewarded are package-private because ALActivity reads isRewarded. Both are set
     * in loadAd only when no ad is available.
     */
    boolean isVideo;
    boolean isRewarded;
    /**
     * Protected; ALActivity builds its interstitial dialog on this instance.
     */
    protected AppLovinSdk appLovin;
    /**
     * The activity from the latest loadAd; displayAd starts ALActivity from it.
     */
    Activity lastActivity;

    // variables for firing onAdLoaded(), but only once when the ad is ready to display
    private boolean hasAdAvailabilityBeenReported = false;

    private boolean hasDisplayBeenReported = false;

    // variables for firing onAdClicked(), but only once
    private boolean hasClickBeenReported;

    private AppLovinAd ad;

    public static AppLovinAdAdapter getInstance(int instanceID) {
        return instances.get(instanceID);
    }

    static {
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk");
            pluginAvailable = true;
        } catch (ClassNotFoundException ex) {
            pluginAvailable = false;
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        // The flag is reset in displayAd, so each showing reports at most one click.
        if (!this.hasClickBeenReported) {
            this.hasClickBeenReported = true;
            this.onAdClicked();
        }
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        this.onAdDisplayed();

    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        // Dropping the ad and the availability flag lets the next loadAd fetch a new ad and report
        // onAdLoaded again.
        ad = null;
        hasAdAvailabilityBeenReported = false;
        this.onAdClosed();
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        // Rejects a creative that does not match the configured format. With isVideo=true, a
        // static ad fails the load. With both flags false, a video ad fails. A rewarded, non-video
        // setup accepts either kind.
        if (isVideo && !ad.isVideoAd()) {
            String msg = "Provider is video but got static ad";
            log(msg);

            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, msg));
        } else if (!isRewarded && !isVideo && ad.isVideoAd()) {
            String msg = "Provider is not video but got video ad";
            log(msg);
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, msg));
        } else {
            this.ad = ad;
            if (!hasAdAvailabilityBeenReported) {
                hasAdAvailabilityBeenReported = true;
                this.onAdLoaded();
            }
        }
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
        } else {
            // The ad itself is not put in the Intent. ALActivity calls getInstance(getID()) and
            // then getAd(). A null placementId makes ALActivity use the overloads without a
            // placement.
            Intent intent = new Intent(lastActivity, ALActivity.class);
            intent.putExtra(INSTANCE_ID, getID());
            intent.putExtra(PLACEMENT_ID, placementId);
            lastActivity.startActivity(intent);
            // Reset once the activity has started, so the first click of this showing is reported.
            hasClickBeenReported = false;
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        ad = null;
        AdapterLoadError adError;
        // 204 maps to no fill, -102 or -500 to a timeout, and any other code, such as -1, to an
        // undefined error that carries the code in its message.
        if (errorCode == 204) {
            log("No Fill");
            adError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "No fill");
        } else if (errorCode == -102 || errorCode == -500) {
            adError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT, "AppLovin error " + errorCode);
            log("Error: " + errorCode);
        } else {
            adError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_UNDEFINED, "AppLovin error " + errorCode);
            log("Error: " + errorCode);
        }

        this.onAdFailedToLoad(adError);
    }

    public Object getAd() {
        // Returns what ALActivity.displayAd expects: the incentivized interstitial when rewarded,
        // otherwise the plain ad. Either may be null.
        return isRewarded ? rewardedAd : ad;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        if (pluginAvailable) {
            // A fixed string, not read from the SDK.
            return "7.2.0";
        }
        return null;
    }

    @Override
    public void init(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params) {
        if (pluginAvailable) {
            // Stored before the key is checked, so getInstance also finds an adapter whose init
            // failed.
            instances.put(getID(), this);
            String sdkKey = params.get("applovin_sdk_key");
            HashMap<String, String> paramToCheck = new HashMap<String, String>();
            paramToCheck.put("applovin_sdk_key", sdkKey);

            if (sdkKey == null) {
                onAdInitFailed(paramToCheck, null);
            } else {
                // A null SDK instance is reported the same way as a missing key.
                this.appLovin = AppLovinSdk.getInstance(sdkKey, AppLovinSdkUtils.retrieveUserSettings(lastActivity),
                        lastActivity);
                if (this.appLovin == null) {
                    onAdInitFailed(paramToCheck, null);
                }
            }
        }
    }

    @Override
    public boolean isAdAvailable() {
        boolean isAdAvailable;

        // For rewarded ads the SDK is asked whether the ad is ready; a plain ad counts as
        // available once it is non-null.
        if (isRewarded) {
            isAdAvailable = rewardedAd != null && rewardedAd.isAdReadyToDisplay();
        } else {
            isAdAvailable = ad != null;
        }

        return isAdAvailable;
    }

    @Override
    public void loadAd(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params) {
        if (pluginAvailable) {
            // appLovin is set only by a successful init, so without one the load fails at once.
            if (appLovin == null) {
                String msg = String.format(Locale.US, "AppLovinAdAdapter.loadAd() adapter not initialized. " +
                        "SDKKey %s", params.get("applovin_sdk_key"));
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, msg));
                return;
            }

            this.lastActivity = lastActivity;
            placementId = params.get("applovin_placement_id");

            // The flags are read from params only in the else branch, so an ad that is already
            // available keeps the flags of the load that fetched it.
            if (isAdAvailable()) {
                if (!hasAdAvailabilityBeenReported) {
                    hasAdAvailabilityBeenReported = true;
                    this.onAdLoaded();
                }
            } else {
                isVideo = Boolean.parseBoolean(params.get("isVideo"));
                isRewarded = Boolean.parseBoolean(params.get("isRewarded"));
                if (isRewarded) {
                    // A new incentivized interstitial is made for each request; preload reports
                    // back through adReceived or failedToReceiveAd.
                    rewardedAd = AppLovinIncentivizedInterstitial.create(appLovin);
                    rewardedAd.preload(this);
                } else {
                    appLovin.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
                }
            }
        }
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        // These reward outcomes are only logged and raise no wrapper event; for this adapter, a
        // reward reaches the mediation layer only through videoPlaybackEnded.
        log("No Reward - User Declined");
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        log("No Reward - Over Quota");
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        log("No Reward - Rejected, possibly fraudulent");
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {

    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int responseCode) {
        log("No Reward - Validation Failed");
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {

    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        // With fullyWatched true on a rewarded ad, onAdCompleted fires and then
        // onRewardedVideoCompleted. A partial view fires only onAdSkipped, whatever percentViewed
        // is.
        if (fullyWatched) {
            onAdCompleted();
            if (isRewarded) {
                onRewardedVideoCompleted();
            }
        } else {
            onAdSkipped();
        }
    }
}
