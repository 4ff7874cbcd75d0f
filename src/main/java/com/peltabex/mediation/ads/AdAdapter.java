/*
 * Wraps one ad network behind a common lifecycle: initialise once on an available activity, load,
 * check availability, then display, passing each network callback to the load, display or adapter
 * listener that is registered for it. The adapter owns a mutable parameter map. It starts from the
 * config's network params plus an is_tablet flag, and updateParameters replaces it with server
 * values, prefixed beacons and an end-card script. When the network opts in, the adapter tracks
 * whether a display has consumed the content and starts an ExpiryTimer from ttl_s. Expiry blocks
 * load and availability, and consumption blocks load for non-offer networks, until new parameters
 * arrive.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.NetworkWrapperFuseInternal;
import com.peltabex.mediation.ads.adapters.OfferBasedNetworkWrapper;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AdAdapter implements NetworkWrapper.Listener {
    private final int id;
    private final String tag;
    private final NetworkWrapper network;
    private final int mediaType;
    private final ActivityProvider activityProvider;
    /**
     * When true, this adapter tracks consumption after display and runs the ttl expiry timer; the
     * network decides this at construction.
     */
    private final boolean trackMraidConsumeState;
    /**
     * Load timeouts handed out by getTimeoutForLoadReason, which names the chosen value in
     * milliseconds.
     */
    private final int showAdTimeout;
    private final int preloadAdTimeout;
    private final int otherLoadingTimeout;
    private final AdAdapterConfig config;
    public ExpiryTimer expiryTimer;
    /**
     * Passed to the network on init and load; updateParameters rebuilds it from base params, so
     * values from an earlier server update do not carry over.
     */
    private HashMap<String, String> parameters;
    private Activity activity;
    private LoadListener loadListener;
    private DisplayListener displayListener;
    @Nullable
    private Listener adapterListener;
    @Nullable
    private DebugListener debugListener;
    /**
     * Set by display and cleared at the end of updateParameters; isConsumed and load only honour
     * it when trackMraidConsumeState is true.
     */
    private boolean mraidAdConsumed = false;
    private boolean mIsTablet = false;
    /**
     * Makes network.init run at most once, and must be true before isAdAvailable can report an ad.
     */
    private boolean initialized = false;
    /**
     * AdAdapterCollection reads this: negative means lazy init on first load, zero means post at
     * once, positive means a delay in milliseconds.
     */
    private int initDelay;
    /**
     * Volatile because onContentExpired writes it from the Timer's background thread while other
     * threads read it.
     */
    private volatile boolean isExpired;

    AdAdapter() {
        id = 1;
        config = null;
        network = null;
        tag = null;
        showAdTimeout = 1;
        preloadAdTimeout = 1;
        otherLoadingTimeout = 1;
        activityProvider = null;
        mediaType = 1;
        trackMraidConsumeState = false;
    }

    /**
     * Registers itself as the network's listener and as the timer's owner, so network callbacks
     * and expiry both come back here. getBaseParameters runs while mIsTablet is still false, so
     * the first map holds is_tablet=false until setIsTablet is called.
     */
    public AdAdapter(@NonNull AdAdapterConfig config, @NonNull NetworkWrapper network, @NonNull ActivityProvider activityProvider, @NonNull ExpiryTimer expiryTimer) {
        this.activityProvider = activityProvider;
        this.id = config.id;
        this.config = config;
        this.parameters = getBaseParameters();
        this.network = network;
        this.network.setListener(this);
        this.tag = "AdAdapter-" + network.getName();
        this.trackMraidConsumeState = network.adAdapterShouldHandleExpiryAndConsumedState();
        this.showAdTimeout = config.showAdTimeout;
        this.preloadAdTimeout = config.preloadAdTimeout;
        this.otherLoadingTimeout = config.otherLoadingTimeout;
        this.mediaType = config.mediaType;
        this.expiryTimer = expiryTimer;
        this.expiryTimer.setOwner(this);
        this.initDelay = config.initDelay;
        this.isExpired = false;
    }

    public HashMap<String, String> getBaseParameters() {
        // Copying into a new map means later puts on the parameters never change the config's own
        // map.
        HashMap<String, String> params = new HashMap<>(config.getNetworkParams());
        params.put("is_tablet", String.valueOf(isTablet()));
        return params;
    }

    @NonNull
    public String getName() {
        return this.network.getName();
    }

    @Nullable
    public String getSdkVersion() {
        return this.network.getSdkVersion();
    }

    /**
     * Get an id used to uniquely identify the AdAdapter
     *
     * @return integer id of adapter
     */
    public int getID() {
        return this.id;
    }

    public String toString() {
        return "(" + this.id + ") " + this.network.getName();
    }

    /**
     * Returns null when asset_id is missing or not an integer; for example "12" gives 12 and "abc"
     * gives null.
     */
    @Nullable
    public Integer getAssetId() {
        Integer assetId = null;
        try {
            String assetIdString = this.parameters.get("asset_id");
            if (assetIdString != null) {
                assetId = Integer.parseInt(assetIdString);
            }
        } catch (Exception ignored) {
        }
        return assetId;
    }

    /**
     * Same parsing as getAssetId, for campaign_id: a missing key or a value that does not parse
     * yields null.
     */
    @Nullable
    public Integer getCampaignId() {
        Integer campaignId = null;
        try {
            String id = this.parameters.get("campaign_id");
            if (id != null) {
                campaignId = Integer.parseInt(id);
            }
            return campaignId;
        } catch (Exception e) {
            return campaignId;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public int getInitDelay() {
        return this.initDelay;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    /**
     * True only when the network opted into tracking and display has run since the last parameter
     * update.
     */
    public boolean isConsumed() {
        return this.trackMraidConsumeState && this.mraidAdConsumed;
    }

    public void setIsConsumed(boolean consumed) {
        this.mraidAdConsumed = consumed;
    }

    // ExpiryTimer
    public boolean isExpired() {
        return this.isExpired;
    }

    /**
     * Runs on the ExpiryTimer thread and passes along the current wall-clock time and the ttl that
     * elapsed; for example a ttl_s of 30 arrives here as 30000.
     */
    public void onContentExpired(long timeExpired) {
        this.isExpired = true;

        if (this.adapterListener != null) {
            this.adapterListener.onContentExpired(getID(), System.currentTimeMillis(), timeExpired);
        }
    }

    public boolean isTablet() {
        return this.mIsTablet;
    }

    public void setIsTablet(boolean isTablet) {
        this.mIsTablet = isTablet;
        // Writing into the live map makes the next init or load see the flag, and updateParameters
        // picks it up again through getBaseParameters.
        this.parameters.put("is_tablet", String.valueOf(mIsTablet));
    }

    public boolean isVideo() {
        return this.config.isVideo;
    }

    public boolean isRewarded() {
        return this.config.isRewarded;
    }

    public void setListener(@Nullable Listener listener) {
        this.adapterListener = listener;
    }

    public void setDebugListener(@Nullable DebugListener listener) {
        this.debugListener = listener;
    }

    /**
     * With no activity it returns before setting initialized, so a later call can retry; once the
     * network is initialised, further calls return without doing anything.
     */
    public void initNetwork() {
        Activity activity = this.activityProvider.get();
        if (activity == null) {
            FuseLog.w(this.tag, "Could not init as no valid activity found");
            return;
        }

        if (this.initialized) {
            return;
        }
        this.initialized = true;

        if (this.debugListener != null) {
            this.debugListener.onAdapterWillInitialize(this);
        }

        this.network.init(activity, this.parameters);

        FuseLog.i(this.tag, "Initialized network " + this.getName() + " version:" + this.getSdkVersion());
    }

    /**
     * Stores the listener before any check, so the synchronous failures below reach it through
     * onAdFailedToLoad. The checks run in this order: no activity, expired, then consumed
     * (non-offer networks only).
     */
    public void load(@NonNull LoadListener listener, @NonNull AdZone zone) {
        this.initNetwork();

        this.loadListener = listener;

        Activity adActivity = this.activityProvider.get();
        if (adActivity == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_ACTIVITY, "AdAdapter.load() activity is null"));
            return;
        }

        // Offer-based networks receive the zone's IAP and virtual-goods offers and skip the
        // consumed check below.
        boolean offerBased = this.network instanceof OfferBasedNetworkWrapper;

        if (this.isExpired()) {
            String msg = "AdAdapter.load() parameters have expired";
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, msg));
            FuseLog.d(this.tag, "Tried to load but ad parameters have expired");
            return;
        }

        if (this.trackMraidConsumeState && this.mraidAdConsumed && !offerBased) {
            String msg = "AdAdapter.load() parameters have been consumed";
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, msg));
            FuseLog.d(this.tag, "Tried to load but ad parameters have been consumed");
            return;
        }

        if (offerBased) {
            ((OfferBasedNetworkWrapper) this.network).loadAd(adActivity, this.parameters, zone.IAPOfferObject, zone.virtualGoodsOfferObject);
        } else {
            this.network.loadAd(adActivity, this.parameters);
        }
    }

    public void resumedAfterAdDisplay() {
        this.network.resumedAfterAdDisplay();
    }

    /**
     * When nothing is available it reports NetworkError straight to the given listener without
     * storing it. Otherwise it stores the listener for later callbacks and stops the expiry timer
     * so this content is not expired while it shows. It then marks the content consumed.
     */
    public void display(@NonNull AdZone zone, @NonNull Activity activity, @NonNull DisplayListener listener) {
        // The NonNull annotation is not enforced at runtime, so a null listener is rejected here.
        if (listener == null) {
            throw new IllegalArgumentException("displayListener can not be null");
        }
        if (!this.isAdAvailable(zone)) {
            listener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
            FuseLog.public_w(this.tag, "Display requested for network : " + this.network.toString() + " which is not reporting ad available.  This shouldn't happen and will almost certainly fail to display");
        } else {
            this.displayListener = listener;
            this.expiryTimer.stopTimer();
            this.network.displayAd();
            // Set even when tracking is off, but isConsumed ignores it in that case.
            this.mraidAdConsumed = true;
        }
    }

    /**
     * Preload and Show each have their own configured timeout, and every other reason falls back
     * to otherLoadingTimeout.
     */
    public int getTimeoutForLoadReason(LoadReason loadReason) {
        int loadTimeoutMS;
        switch (loadReason) {
            case Preload:
                loadTimeoutMS = this.preloadAdTimeout;
                break;
            case Show:
                loadTimeoutMS = this.showAdTimeout;
                break;
            default:
                loadTimeoutMS = this.otherLoadingTimeout;
                break;
        }
        return loadTimeoutMS;
    }

    public boolean isAdAvailable(@NonNull AdZone zone) {
        // Needs initNetwork to have run and the content not expired; offer-based networks are
        // asked about the zone's offers, other networks about any ad.
        return this.initialized && (
                (this.network instanceof OfferBasedNetworkWrapper)
                        ? (!this.isExpired() && (
                        (OfferBasedNetworkWrapper) this.network).isAdAvailable(zone.IAPOfferObject, zone.virtualGoodsOfferObject))
                        : (!this.isExpired() && this.network.isAdAvailable()));

    }

    /**
     * Decides whether to request fresh server parameters for this adapter, and only the internal
     * network type can qualify. It asks at once when the network needs VAST content. Otherwise it
     * asks only when tracking is on, the network is initialised and holds no ad, and the content
     * is expired, consumed or fails the network's parameter check.
     */
    public boolean mraidAdNeedsNewParameters() {
        if (!(this.network instanceof NetworkWrapperFuseInternal)) {
            return false;
        }

        NetworkWrapperFuseInternal fuseNetwork = (NetworkWrapperFuseInternal) this.network;

        if (fuseNetwork.getNeedsVastContent()) {
            return true;
        }

        // While the network still holds a loaded ad, no new parameters are requested, even if the
        // content is expired or consumed.
        if (!this.trackMraidConsumeState || !initialized || this.network.isAdAvailable()) {
            return false;
        }

        return this.isExpired() || this.isConsumed() || !fuseNetwork.verifyParameters(this.parameters);
    }

    // region AdAdapterCollection

    public void updateParameters(@NonNull AdAdapterParameters ap) {
        // Clears expiry, then for tracking networks sets the timer from ttl_s. For example "2.5"
        // gives 2500 ms and starts it, while "0" or a negative value leaves any running timer
        // untouched. A value that does not parse, or a missing key, stops the timer.
        this.isExpired = false;
        if (this.trackMraidConsumeState) {
            String ttlString = ap.values.get("ttl_s");
            if (ttlString != null) {
                try {
                    float ttl = Float.parseFloat(ttlString);
                    long milliseconds = (long) (ttl * 1000);
                    if (milliseconds > 0) {
                        this.expiryTimer.startTimer(milliseconds);
                    }
                } catch (NumberFormatException nfe) {
                    FuseLog.e(this.tag, "Could not parse ttl value: " + ttlString);
                    this.expiryTimer.stopTimer();
                }
            } else {
                this.expiryTimer.stopTimer();
            }
        }

        // Server values are overlaid on the base params, so they win on equal keys, and beacons
        // are stored under a "beacon-" prefix.
        this.parameters = this.getBaseParameters();
        this.parameters.putAll(ap.values);
        for (String key : ap.beacons.keySet()) {
            this.parameters.put("beacon-" + key, ap.beacons.get(key));
        }
        String endCardContent = ap.endCard.get("script");
        if (endCardContent != null) {
            this.parameters.put("endcard_script", endCardContent);
        }

        // Only tracking networks report the new serve_id and campaign id upward.
        if (trackMraidConsumeState && this.adapterListener != null) {
            this.adapterListener.onParametersUpdated(this.getID(), this.parameters.get("serve_id"), getCampaignId());
        }

        // Consumption is reset only after the listener has been told about the new parameters.
        this.mraidAdConsumed = false;
    }

    // region NetworkWrapper Listener

    public void onOpenMRaidUrl(String url) {
        // Network callbacks from here on go to the listener for their phase: display events to the
        // one stored by display, load events to the one stored by load. An event is dropped when
        // that listener is unset.
        FuseLog.v(this.tag, "Mraid URL open: " + url);
        if (this.displayListener != null) {
            this.displayListener.onOpenMRaidUrl(url);
        }
    }

    public void onVastProgress(int millis) {
        FuseLog.v(this.tag, "Vast Progress");
        if (this.displayListener != null) {
            this.displayListener.onVastProgress(this, millis);
        }
    }

    public void onVastSkip() {
        FuseLog.v(this.tag, "Vast Skip");
        if (this.displayListener != null) {
            this.displayListener.onVastSkip(this);
        }
    }

    public void onVastReplay() {
        FuseLog.v(this.tag, "Vast Replay");
        if (this.displayListener != null) {
            this.displayListener.onVastReplay(this);
        }
    }

    /**
     * A VAST error goes to both the display and the load listener, whichever are set.
     */
    public void onVastError(int errorcode) {
        FuseLog.v(this.tag, "Vast Error: " + errorcode);
        if (this.displayListener != null) {
            this.displayListener.onVastError(this, errorcode);
        }
        // send load error
        if (this.loadListener != null) {
            this.loadListener.onVastError(this, errorcode);
        }
    }

    public void onRewardedVideoCompleted() {
        FuseLog.v(this.tag, "Ad Rewarded Completed");
        if (this.displayListener != null) {
            this.displayListener.onRewardedVideoCompleted(this);
        }
    }

    public void onAdDisplayed() {
        FuseLog.v(this.tag, "Ad Displayed");
        if (this.displayListener != null) {
            this.displayListener.onAdDisplayed(this);
        }
    }

    public void onAdFailedToDisplay() {
        FuseLog.v(this.tag, "Ad Failed To Display");
        if (this.displayListener != null) {
            this.displayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
        }
    }

    public void onAdClicked() {
        FuseLog.v(this.tag, "Ad Clicked");
        if (this.displayListener != null) {
            this.displayListener.onAdClicked(this);
        }
    }

    public void onAdSkipped() {
        FuseLog.v(this.tag, "Ad Skipped");
        if (this.displayListener != null) {
            this.displayListener.onAdSkipped(this);
        }
    }

    public void onAdLoaded() {
        FuseLog.v(this.tag, "Ad Cached");
        if (this.loadListener != null) {
            this.loadListener.onAdLoaded(this);
        }
    }

    /**
     * load also calls this for its own synchronous failures, so those reach the load listener the
     * same way as network failures.
     */
    public void onAdFailedToLoad(AdapterLoadError error) {
        FuseLog.v(this.tag, "Ad Failed To Load: " + error.type.name());
        if (this.loadListener != null) {
            this.loadListener.onAdFailedToLoad(this, error);
        }
    }

    public void onAdClosed() {
        FuseLog.v(this.tag, "Ad Closed");
        if (this.displayListener != null) {
            this.displayListener.onAdClosed(this);
        }
    }

    public void onAdCompleted() {
        FuseLog.v(this.tag, "Ad Completed");
        if (this.displayListener != null) {
            this.displayListener.onAdCompleted(this);
        }
    }

    /**
     * Init failures go to the adapter listener, not the load listener, since init can run without
     * any load.
     */
    public void onAdInitFailed(AdapterInitError error) {
        FuseLog.v(this.tag, "Ad Init Failed");
        if (this.adapterListener != null) {
            this.adapterListener.onAdInitFailed(error);
        }
    }

    public void onOfferRejected() {
        FuseLog.v(this.tag, "Offer Rejected");
        if (this.displayListener != null) {
            this.displayListener.onOfferRejected();
        }
    }

    public void onOfferDisplayed(Offer offer) {
        FuseLog.v(this.tag, "Offer Displayed");
        if (this.displayListener != null) {
            this.displayListener.onOfferDisplayed(offer);
        }
    }

    public void onOfferAccepted() {
        FuseLog.v(this.tag, "Offer Accepted");
        if (this.displayListener != null) {
            this.displayListener.onOfferAccepted();
        }
    }

    public void sendRequestToBeacon(@NonNull String url) {
        FuseLog.v(this.tag, "Sending beacon: " + url);
        if (this.displayListener != null) {
            this.displayListener.sendRequestToBeacon(url);
        }
    }

    // endregion

    // endregion

    public interface Listener {
        /**
         * timeExpired is the wall-clock time when the timer fired, and expiryTimeMs is the ttl
         * that elapsed.
         */
        void onContentExpired(int adapterId, long timeExpired, long expiryTimeMs);

        void onAdInitFailed(AdapterInitError err);

        /**
         * content receives the serve_id parameter, which may be absent.
         */
        void onParametersUpdated(int adapterId, @Nullable String content, @Nullable Integer campaignId);
    }

    public interface DebugListener {
        /**
         * Called once per adapter, just before network.init.
         */
        void onAdapterWillInitialize(@NonNull AdAdapter adapter);
    }

    public interface LoadListener {
        void onAdLoaded(@NonNull AdAdapter adapter);

        void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error);

        void onVastError(@NonNull AdAdapter adapter, int errorcode);
    }

    public interface DisplayListener {
        void onAdDisplayed(AdAdapter adapter);

        void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError displayError);

        void onAdCompleted(AdAdapter adapter);

        void onAdClicked(AdAdapter adapter);

        void onAdSkipped(AdAdapter adapter);

        void onAdClosed(AdAdapter adapter);

        void onVastProgress(AdAdapter adapter, int millis);

        void onVastSkip(AdAdapter adapter);

        void onVastReplay(AdAdapter adapter);

        void onVastError(AdAdapter adapter, int errorcode);

        void onRewardedVideoCompleted(AdAdapter adapter);

        void onOfferRejected();

        void onOfferDisplayed(Offer offer);

        void onOfferAccepted();

        void sendRequestToBeacon(@NonNull String url);

        void onOpenMRaidUrl(@NonNull String url);
    }

    /**
     * Keeps at most one java.util.Timer per adapter, and each start replaces the previous one, so
     * only the latest ttl can expire the content. Its task runs on the Timer's own thread.
     */
    public static class ExpiryTimer {
        @Nullable
        private Timer timer;
        /**
         * The AdAdapter constructor sets this; a firing task calls it only when it is non-null.
         */
        @Nullable
        public AdAdapter owner = null;

        public void setOwner(@NonNull AdAdapter owner) {
            this.owner = owner;
        }

        public void startTimer(final long expiryMS) {
            // A cancelled Timer cannot be scheduled again, so the old one is cancelled and purged
            // and a new Timer is made.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
            }
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        owner.onContentExpired(expiryMS);
                    }
                }
            }, expiryMS);
            FuseLog.v("ExpiryTimer", owner.getName() + " <- content will expire in " + expiryMS + "ms");
        }

        /**
         * Clears the field even when no timer is running; no expiry fires until startTimer is
         * called again.
         */
        public void stopTimer() {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
            }
            this.timer = null;
        }
    }
}
