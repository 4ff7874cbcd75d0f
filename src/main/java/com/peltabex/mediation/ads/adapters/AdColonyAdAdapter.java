/*
 * Wraps the AdColony SDK behind the NetworkWrapper contract. init configures the SDK from app and
 * zone IDs, and loadAd requests an interstitial for one zone. An anonymous listener turns
 * AdColony's request and lifecycle callbacks into the wrapper's onAd* events. The filled
 * interstitial is kept in an instance field, cleared on close, and checked for expiry before it is
 * reused or shown. Rewarded adapters set themselves as AdColony's global reward listener just
 * before showing, so onReward becomes onRewardedVideoCompleted.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.peltabex.mediation.ads.model.AdapterLoadError;

import java.util.HashMap;
import java.util.Locale;

public class AdColonyAdAdapter extends NetworkWrapper implements AdColonyRewardListener {

    public static final String name = "AdColony";
    /**
     * Set by the static block when the AdColony classes can be loaded; when false, init does
     * nothing and getSdkVersion returns null.
     */
    public static boolean pluginAvailable = false;
    private static final String TAG = "AdColonyAdAdapter";
    /**
     * Static, so it is shared by every adapter instance. It is set before configure runs, so a
     * failed configure is not tried again by later init calls.
     */
    private static boolean networkInitialized = false;
    private static AdColonyAdAdapter rewardedInstance;
    private AdColonyInterstitial ad;
    private String adColonyZone;
    /**
     * Read in init, not in loadAd, so the reward wiring in displayAd depends on init having run on
     * this instance.
     */
    private boolean isRewarded;

    static {
        try {
            Class.forName("com.adcolony.sdk.AdColony");
            pluginAvailable = true;
        } catch (ClassNotFoundException ex) {
            pluginAvailable = false;
        }
    }

    /**
     * A field initializer, so each adapter has its own listener, and the callbacks raise events on
     * that adapter.
     */
    private AdColonyInterstitialListener adColonyInterstitialListener = new AdColonyInterstitialListener() {
        @Override
        public void onClicked(AdColonyInterstitial ad) {
            onAdClicked();
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            // A shown ad is spent, so the next loadAd() requests a fresh one.
            AdColonyAdAdapter.this.ad = null;
            onAdClosed();
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            onAdDisplayed();
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            // The ad is stored before onAdLoaded, so code reacting to the load already sees
            // isAdAvailable() as true.
            AdColonyAdAdapter.this.ad = ad;
            onAdLoaded();
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            // The no-fill error records the zone's ID, rewarded flag, numeric type and validity.
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, String.format(Locale.US,
                    "AdColony request not filled. ZoneID %s, Rewarded: %s, Type: %d, Valid: %s",
                    zone.getZoneID(), zone.isRewarded(), zone.getZoneType(), zone.isValid())));
        }
    };

    /**
     * Displays the AdColony ad
     */
    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
        } else {
            if (isRewarded) {
                // The reward listener is global, so setting it right before show sends the reward
                // for this ad to this adapter.
                AdColony.setRewardListener(this);
            }
            ad.show();
        }
    }

    /**
     * Return the network name
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        if (pluginAvailable) {
            return AdColony.getSDKVersion();
        }
        return null;
    }

    /**
     * AdColony initialization
     */
    @Override
    public void init(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params) {
        boolean initSuccess = false;
        if (pluginAvailable) {
            // parseBoolean ignores case and gives false for null or any other text: "TRUE" gives
            // true, "yes" or a missing key gives false.
            isRewarded = Boolean.parseBoolean(params.get("isRewarded"));

            // the AdColony SDK is configured only once per process
            boolean shouldInitialize = !networkInitialized;

            // On later calls the SDK is already configured, and init reports neither success nor
            // failure.
            if (shouldInitialize) {
                networkInitialized = true;
                String zoneIDs = params.get("adcolony_zone_ids");
                String appId = params.get("adcolony_app_id");
                AdColonyAppOptions appOptions = new AdColonyAppOptions();
                appOptions.setOriginStore("google");
                if (zoneIDs != null && appId != null) {
                    // Split on commas without trimming: "z1,z2" gives ["z1","z2"], and any spaces
                    // stay inside the IDs.
                    String[] zones = zoneIDs.split(",");
                    initSuccess = AdColony.configure(lastActivity, appOptions, appId, zones);
                }

                // A missing app ID or zone list skips configure and also ends here. The report
                // carries both values, null where missing.
                if (!initSuccess) {
                    HashMap<String, String> paramToCheck = new HashMap<String, String>();
                    paramToCheck.put("adcolony_zone_ids", zoneIDs);
                    paramToCheck.put("adcolony_app_id", appId);
                    onAdInitFailed(paramToCheck, null);
                }
            }
        }
    }

    @Override
    public boolean isAdAvailable() {
        // An expired ad counts as unavailable, so loadAd requests a new one and displayAd reports
        // a display failure.
        return ad != null && !ad.isExpired();
    }

    /**
     * Loading AdColony ad
     */
    @Override
    public void loadAd(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params) {
        adColonyZone = params.get("adcolony_zone_id");
        if (adColonyZone == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                    "AdColonyAdAdapter.loadAd() " + "adcolony_zone_id not found"));

        } else if (isAdAvailable()) {
            // A still-valid ad from an earlier fill is reported again without a new request.
            onAdLoaded();
        } else {
            boolean result;
            // false means the request was not started. Otherwise the result comes later through
            // onRequestFilled or onRequestNotFilled.
            result = AdColony.requestInterstitial(adColonyZone, adColonyInterstitialListener);
            if (!result) {
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.INVALID_PARAMETERS,
                        String.format(Locale.US, "AdColony.requestInterstitial returned false. adColonyZone %s",
                                adColonyZone)));
            }
        }
    }

    @Override
    public void onReward(AdColonyReward adColonyReward) {
        // The reward object is not read; every reward callback counts as a completed rewarded
        // video.
        onRewardedVideoCompleted();
    }
}
