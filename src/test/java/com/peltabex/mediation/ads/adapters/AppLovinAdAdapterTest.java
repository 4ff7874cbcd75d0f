/*
 * Tests AppLovinAdAdapter: a display starts ALActivity by an intent that carries the adapter id,
 * and show builds that activity from the intent as Android would. The rewarded test follows one ad
 * from load through close. The second test feeds codes to failedToReceiveAd and ads to adReceived
 * on the instance returned by getInstance(3), then clicks, ends playback and shows again,
 * comparing the full event list.
 */
package com.peltabex.mediation.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdEvents;
import com.peltabex.mediation.data.AdZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppLovinAdAdapterTest {
    private final AdEvents events = new AdEvents();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdZone zone = new AdZone(new AdZone.Waterfall(), null, null);

    private AdAdapter create(int id, String... params) {
        return events.create(activity, AppLovinAdAdapter.class.getName(), id, params);
    }

    /** Displays the ad and launches, as Android would, the ALActivity that displayAd started. */
    private ALActivity show(AdAdapter adapter) {
        adapter.display(zone, activity, events);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent's INSTANCE_ID extra must equal the adapter id; a missing extra reads as -1
        // and fails the check.
        assertEquals(adapter.getID(), intent.getIntExtra(AppLovinAdAdapter.INSTANCE_ID, -1));
        return Robolectric.buildActivity(ALActivity.class, intent).setup().get();
    }

    @Test
    public void rewardedAdLoadsAndShowsThroughALActivity() {
        AdAdapter adapter = create(1, "applovin_sdk_key", "k", "isRewarded", "true");
        adapter.load(events, zone);
        shadowOf(Looper.getMainLooper()).idle();
        ALActivity shown = show(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the ALActivity is finishing and the events run from loaded through closed,
        // with completed and rewarded in between.
        assertTrue(shown.isFinishing());
        assertEquals(Arrays.asList("loaded 1", "displayed 1", "completed 1", "rewarded 1", "closed 1"), events.list);
    }

    @Test
    public void loadErrorsVideoRulesClicksAndSkips() {
        // With no sdk key, init fails and the reported keys show applovin_sdk_key as null.
        create(2).load(events, zone);
        assertEquals("{\"applovin_sdk_key\":null}", events.initError.getKeys());
        AdAdapter video = create(3, "applovin_sdk_key", "k", "isVideo", "true");
        video.load(events, zone);
        shadowOf(Looper.getMainLooper()).idle();
        AppLovinAdAdapter network = AppLovinAdAdapter.getInstance(3);
        // Per the expected list, 204 maps to PROVIDER_NO_FILL, -102 and -500 to
        // PROVIDER_TIMED_OUT, and 7 to PROVIDER_UNDEFINED.
        for (int code : new int[]{204, -102, -500, 7}) {
            network.failedToReceiveAd(code);
        }
        network.adReceived(new AppLovinAd(true));
        ALActivity shown = show(video);
        // The two clicks produce a single "clicked 3", and ending playback at 40 without
        // completing adds "skipped 3".
        shown.adClicked(null);
        shown.adClicked(null);
        shown.videoPlaybackEnded(null, 40, false);
        network.adReceived(new AppLovinAd(true));
        show(video).adClicked(null);
        assertEquals(Arrays.asList("initFailed 2", "failed PROVIDER_ADAPTER_ERROR 2", "failed PROVIDER_ADAPTER_ERROR 3",
                "failed PROVIDER_NO_FILL 3", "failed PROVIDER_TIMED_OUT 3", "failed PROVIDER_TIMED_OUT 3", "failed PROVIDER_UNDEFINED 3",
                "loaded 3", "displayed 3", "completed 3", "closed 3", "clicked 3", "skipped 3", "loaded 3", "displayed 3", "completed 3",
                "closed 3", "clicked 3"), events.list);
    }
}
