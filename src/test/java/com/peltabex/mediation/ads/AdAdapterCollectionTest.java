/*
 * Tests AdAdapterCollection with one AppLovin adapter and TestNetwork, a network that loads at
 * once and reports through its base class callbacks, while AdEvents records each event as text.
 * The first test shows that adapters are picked in the zone's waterfall order with unknown ids
 * skipped, that init delays run on the main looper, and how availability changes after a display.
 * The second test follows one adapter through parameter updates, spent and expired content and a
 * missing activity, and checks the exact event sequence.
 */
package com.peltabex.mediation.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.adapters.NetworkWrapperFuseInternal;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdAdapterCollectionTest {
    /** A server-fed network that tracks expiry and consumed state; its ad is ready once loaded. */
    public static class TestNetwork extends NetworkWrapperFuseInternal {
        /**
         * Static, so the test can read the params of the last load without the instance; all
         * TestNetwork instances share it.
         */
        static HashMap<String, String> loadedParams;
        private boolean ready;

        public String getName() { return "Test"; }
        public String getSdkVersion() { return null; }
        public void init(Activity activity, HashMap<String, String> params) { }
        /**
         * Marks the ad ready and reports the load in the same call, so loads finish without idling
         * the looper.
         */
        public void loadAd(Activity activity, HashMap<String, String> params) { loadedParams = params; ready = true; onAdLoaded(); }
        public boolean isAdAvailable() { return ready; }
        /**
         * Clears ready before reporting, so a second display without a new load has nothing to
         * show.
         */
        public void displayAd() { ready = false; onAdDisplayed(); onAdClosed(); }
        /**
         * Returns true, which the spent and expired cases of the second test depend on.
         */
        public boolean adAdapterShouldHandleExpiryAndConsumedState() { return true; }
        public boolean getNeedsVastContent() { return false; }
        public boolean verifyParameters(HashMap<String, String> params) { return true; }
    }

    private static final String TEST = TestNetwork.class.getName();
    private final AdEvents events = new AdEvents();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ActivityProvider provider = new ActivityProvider(activity);
    private final AdAdapterCollection collection = new AdAdapterCollection(AdEvents.factory(activity, provider));

    @Test
    public void adaptersInitLoadAndShowInWaterfallOrder() {
        // Records each adapter as its init starts, which shows the order the delays produce.
        collection.setDebugListener(adapter -> events.list.add("init " + adapter.getID()));
        // Adapter 1 inits at 0 ms and adapter 2 at 1500 ms; adapter 3, with initDelay -1, has not
        // initialized at 1499 ms and is logged only after adapter 2.
        collection.createAdAdapters(new AdAdapterConfig[]{
                AdEvents.config(1, "com.peltabex.mediation.ads.adapters.AppLovinAdAdapter", 0, "applovin_sdk_key", "k"),
                AdEvents.config(2, TEST, 1500), AdEvents.config(3, TEST, -1)});
        collection.scheduleAdapterAutoInit(new Handler(Looper.getMainLooper()));
        // The waterfall 3, 9, 2, 1 lists id 9, which has no adapter, so the zone gets adapters 3,
        // 2 and 1.
        AdZone zone = new AdZone(new AdZone.Waterfall(3, 9, 2, 1), null, null);
        AdAdapter[] adapters = collection.getAdaptersForZone(zone);
        assertArrayEquals(new AdAdapter[]{collection.get(3), collection.get(2), collection.get(1)}, adapters);

        // At 1499 ms only the zero-delay adapter has initialized; one more millisecond reaches
        // adapter 2's 1500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(Arrays.asList("init 1"), events.list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        for (AdAdapter adapter : adapters) {
            adapter.load(events, zone);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("init 1", "init 2", "init 3", "loaded 3", "loaded 2", "loaded 1"), events.list);

        events.list.clear();
        // Displaying adapter 3 spends its ad, so the top available adapter becomes 2 and the
        // available list reads "2,1".
        collection.get(3).display(zone, activity, events);
        assertEquals(Arrays.asList("displayed 3", "closed 3"), events.list);
        assertEquals(collection.get(2), collection.getTopAvailableAdapterForZone(zone));
        assertEquals("2,1", collection.getAvailableAdaptersStringForZone(zone));
    }

    @Test
    public void parametersExpireAreConsumedAndRefuseLoads() throws Exception {
        AdAdapterConfig config = AdEvents.config(4, TEST, 0);
        // Preload uses the 10 timeout and Reload the 30 one; Show comes back as 0.
        config.preloadAdTimeout = 10;
        config.otherLoadingTimeout = 30;
        collection.setListener(events);
        collection.createAdAdapters(new AdAdapterConfig[]{config});
        AdAdapter adapter = collection.get(4);
        assertEquals(Arrays.asList(10, 0, 30), Arrays.asList(adapter.getTimeoutForLoadReason(LoadReason.Preload),
                adapter.getTimeoutForLoadReason(LoadReason.Show), adapter.getTimeoutForLoadReason(LoadReason.Reload)));
        AdZone zone = new AdZone(new AdZone.Waterfall(4), null, null);
        AdAdapterParameters ap = new AdAdapterParameters();
        ap.id = 4;
        ap.values.put("serve_id", "s1");
        // The beacon and end-card entries reach the network params as "beacon-click" and
        // "endcard_script", as checked after the load.
        ap.beacons.put("click", "http://b/c");
        ap.endCard.put("script", "<js>");
        collection.updateAdAdapterParameters(new AdAdapterParameters[]{ap});
        adapter.load(events, zone);
        assertEquals("http://b/c <js>", TestNetwork.loadedParams.get("beacon-click") + " " + TestNetwork.loadedParams.get("endcard_script"));

        // Display spends the ad, so the next load gets PROVIDER_NO_FILL and the display after it
        // fails with NetworkError; with no activity set, the load fails with PROVIDER_NO_ACTIVITY.
        adapter.display(zone, activity, events);
        adapter.load(events, zone);
        adapter.display(zone, activity, events);
        provider.set(null);
        adapter.load(events, zone);
        provider.set(activity);
        assertArrayEquals(new int[]{4}, collection.getAdapterIdsRequiringContent());
        // A ttl_s of 0.2 is 200 ms and is reported as "expired 4 200"; the poll waits up to 2 s of
        // real time in 10 ms sleeps, and the load after expiry gets PROVIDER_NO_FILL.
        ap.values.put("ttl_s", "0.2");
        collection.updateAdAdapterParameters(new AdAdapterParameters[]{ap});
        adapter.load(events, zone);
        for (int i = 0; i < 200 && !events.list.contains("expired 4 200"); i++) {
            Thread.sleep(10);
        }
        adapter.load(events, zone);
        assertEquals(Arrays.asList("updated 4 s1 null", "loaded 4", "displayed 4", "closed 4", "failed PROVIDER_NO_FILL 4",
                "displayFailed NetworkError 4", "failed PROVIDER_NO_ACTIVITY 4", "updated 4 s1 null", "loaded 4",
                "expired 4 200", "failed PROVIDER_NO_FILL 4"), events.list);
    }
}
