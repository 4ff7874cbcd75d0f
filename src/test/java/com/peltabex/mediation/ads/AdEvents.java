/*
 * Collects adapter callbacks as ordered strings of the form "event id", so a test can compare a
 * whole event sequence against one list; it also builds adapter configs, factories and single
 * adapters. The list is a CopyOnWriteArrayList, which lets callbacks from other threads add to it
 * while a test reads it. VAST, offer, beacon and MRAID callbacks are accepted but not recorded.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.PersistentStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records adapter events as "event id" in order; builds configs, factories and adapters. */
public class AdEvents implements AdAdapter.Listener, AdAdapter.LoadListener, AdAdapter.DisplayListener {
    public final List<String> list = new CopyOnWriteArrayList<>();
    /**
     * Holds the last init error, so tests can read its class name, keys and trace.
     */
    public AdapterInitError initError;

    /**
     * params are read as key, value pairs, two at a time, so its length must be even because
     * params[i + 1] is read.
     */
    public static AdAdapterConfig config(int id, String className, int initDelay, String... params) {
        AdAdapterConfig config = new AdAdapterConfig();
        config.id = id;
        config.className = className;
        config.initDelay = initDelay;
        for (int i = 0; i < params.length; i += 2) {
            config.getNetworkParams().put(params[i], params[i + 1]);
        }
        return config;
    }

    public static AdAdapterFactory factory(Activity activity, ActivityProvider provider) {
        return new AdAdapterFactory(provider, new InAppBillingConnection(), new DeviceInfo(activity, new PersistentStorage(activity), provider));
    }

    /**
     * Each call builds a fresh factory and provider around the activity and uses initDelay -1; the
     * adapter reports to this recorder.
     */
    public AdAdapter create(Activity activity, String className, int id, String... params) {
        AdAdapter adapter = factory(activity, new ActivityProvider(activity)).createAdAdapter(config(id, className, -1, params));
        adapter.setListener(this);
        return adapter;
    }

    /**
     * Joins the event and id with a space: add("loaded", 3) gives "loaded 3".
     */
    private void add(String event, Object id) { list.add(event + " " + id); }
    /**
     * For expiry the id goes into the event and the ms value comes last, as in "expired 4 200".
     */
    public void onContentExpired(int id, long time, long ms) { add("expired " + id, ms); }
    public void onAdInitFailed(AdapterInitError e) { initError = e; add("initFailed", e.getAdapterId()); }
    /**
     * With no campaign, the entry ends in null, as in "updated 4 s1 null".
     */
    public void onParametersUpdated(int id, String serveId, Integer campaign) { add("updated " + id + " " + serveId, campaign); }
    public void onAdLoaded(AdAdapter a) { add("loaded", a.getID()); }
    public void onAdFailedToLoad(AdAdapter a, AdapterLoadError e) { add("failed " + e.type, a.getID()); }
    public void onVastError(AdAdapter a, int code) { }
    public void onAdDisplayed(AdAdapter a) { add("displayed", a.getID()); }
    public void onAdFailedToDisplay(AdAdapter a, AdDisplayError e) { add("displayFailed " + e, a.getID()); }
    public void onAdCompleted(AdAdapter a) { add("completed", a.getID()); }
    public void onAdClicked(AdAdapter a) { add("clicked", a.getID()); }
    public void onAdSkipped(AdAdapter a) { add("skipped", a.getID()); }
    public void onAdClosed(AdAdapter a) { add("closed", a.getID()); }
    public void onRewardedVideoCompleted(AdAdapter a) { add("rewarded", a.getID()); }
    public void onVastProgress(AdAdapter a, int ms) { }
    public void onVastSkip(AdAdapter a) { }
    public void onVastReplay(AdAdapter a) { }
    public void onOfferRejected() { }
    public void onOfferDisplayed(Offer offer) { }
    public void onOfferAccepted() { }
    public void sendRequestToBeacon(String url) { }
    public void onOpenMRaidUrl(String url) { }
}
