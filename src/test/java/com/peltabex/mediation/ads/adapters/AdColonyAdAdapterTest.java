/*
 * Runs one test through AdColonyAdAdapter, using the AdEvents recorder. Each load makes an adapter
 * and loads it, then idles the main looper so posted callbacks land. The adapter keeps a static
 * networkInitialized flag, so partway through the test it is reset by reflection to act as a fresh
 * process. The full expected event list is checked once, at the end.
 */
package com.peltabex.mediation.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdEvents;
import com.peltabex.mediation.data.AdZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdColonyAdAdapterTest {
    private final AdEvents events = new AdEvents();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdZone zone = new AdZone(new AdZone.Waterfall(), null, null);

    /**
     * Each call makes a new adapter with initDelay -1, loads it into an empty waterfall zone and
     * idles the looper so the result is recorded.
     */
    private AdAdapter load(int id, String... params) {
        AdAdapter adapter = events.create(activity, "com.fusepowered.ads.adapters.AdColonyAdAdapter", id, params);
        adapter.load(events, zone);
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    /** AdColony is configured once per process: this is the process's only AdColony test. */
    @Test
    public void configuresOnceAndLoadsShowsAndRewardsByZone() throws Exception {
        // Adapter 1 gives one zone id and no zone id list, so init fails with adcolony_zone_ids
        // null in the reported keys and the load fails with INVALID_PARAMETERS.
        load(1, "adcolony_app_id", "app", "adcolony_zone_id", "z1");
        JSONObject keys = new JSONObject(events.initError.getKeys());
        assertEquals("app null", keys.get("adcolony_app_id") + " " + keys.get("adcolony_zone_ids"));
        // Adapter 2 has the zone list too, yet still fails with INVALID_PARAMETERS before the flag
        // is reset.
        load(2, "adcolony_app_id", "app", "adcolony_zone_ids", "z1,z2", "adcolony_zone_id", "z1");

        // A restart of the process.
        Field initialized = AdColonyAdAdapter.class.getDeclaredField("networkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        AdAdapter rewarded = load(3, "adcolony_app_id", "app", "adcolony_zone_ids", "z1,z2", "adcolony_zone_id", "z2", "isRewarded", "true");
        // A second load before any display adds another "loaded 3".
        rewarded.load(events, zone);
        rewarded.display(zone, activity, events);
        shadowOf(Looper.getMainLooper()).idle();
        // The shown ad is spent: a load after the close requests a fresh one to show.
        rewarded.load(events, zone);
        shadowOf(Looper.getMainLooper()).idle();
        rewarded.display(zone, activity, events);
        shadowOf(Looper.getMainLooper()).idle();
        // Adapter 4, with only a zone id, gets PROVIDER_NO_FILL; adapter 5, with no params, gets
        // PROVIDER_ADAPTER_ERROR.
        load(4, "adcolony_zone_id", "z3");
        load(5);
        assertEquals(Arrays.asList("initFailed 1", "failed INVALID_PARAMETERS 1", "failed INVALID_PARAMETERS 2", "loaded 3", "loaded 3",
                "displayed 3", "rewarded 3", "closed 3",
                "loaded 3", "displayed 3", "rewarded 3", "closed 3", "failed PROVIDER_NO_FILL 4", "failed PROVIDER_ADAPTER_ERROR 5"), events.list);
    }
}
