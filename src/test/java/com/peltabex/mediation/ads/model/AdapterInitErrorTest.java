/*
 * Checks how AdapterInitError records a failed adapter creation and how load results compare and
 * print. The first test asks the factory for a missing class and reads the error's class name,
 * keys, timestamp in seconds and Base64 stack trace. It then builds an error from an exception
 * with no frames, to check that the whole text is encoded. The second test compares
 * AdapterLoadResult and AdLoadResult values and checks the exact toString layout.
 */
package com.peltabex.mediation.ads.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdEvents;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.loading.TimestampedVastError;
import com.peltabex.mediation.data.AdZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AdapterInitErrorTest {
    @Test
    public void factoryReportsAClassItCannotCreate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdEvents events = new AdEvents();
        AdAdapter adapter = events.create(activity, "com.example.Missing", 7);
        AdZone zone = new AdZone(new AdZone.Waterfall(7), null, null);
        adapter.load(events, zone);
        assertEquals(Arrays.asList("initFailed 7", "failed PROVIDER_ADAPTER_ERROR 7"), events.list);
        AdapterInitError error = events.initError;
        assertEquals("com.example.Missing {}", error.getClassName() + " " + error.getKeys());
        // The timestamp is in seconds, so it is compared with the current milliseconds divided by
        // 1000, allowing 2 s of drift.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - error.getTimestamp()) <= 2);
        // The trace is Base64 on one line, using only the standard alphabet and padding.
        assertTrue(error.getStackTrace().matches("[A-Za-z0-9+/=]+"));
        assertTrue(new String(Base64.decode(error.getStackTrace(), Base64.DEFAULT)).startsWith("java.lang.ClassNotFoundException: com.example.Missing\n"));

        // The whole trace is kept, up to its last byte.
        Exception cause = new Exception("x");
        cause.setStackTrace(new StackTraceElement[0]);
        String text = "java.lang.Exception: x\n";
        // An exception with no frames prints as "java.lang.Exception: x\n"; passed as the cause,
        // it appears twice in the decoded trace.
        assertEquals(text + text, new String(Base64.decode(new AdapterInitError("c", 1, null, null, cause).getStackTrace(), Base64.DEFAULT)));
    }

    @Test
    public void loadResultsCompareAndPrint() {
        AdapterLoadResult noFill = new AdapterLoadResult(1, false, 0, 20, new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "No fill"));
        // Results that differ only in the error type are not equal.
        assertNotEquals(noFill, new AdapterLoadResult(1, false, 0, 20, new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT, "No fill")));
        // The two equal VAST errors collapse to one in the set, which prints as [303@1000].
        HashSet<TimestampedVastError> vast = new HashSet<>(Arrays.asList(new TimestampedVastError(303, 1000), new TimestampedVastError(303, 1000)));
        AdLoadResult result = new AdLoadResult(false, 0, 50, LoadReason.Preload, FuseCheckAdError.NO_FILL, vast, noFill);
        // Equality here ignores start time, duration and load reason: 0, 50 and Preload equal 9,
        // 70 and Show when the error, the VAST set and the adapter result match.
        assertEquals(result, new AdLoadResult(false, 9, 70, LoadReason.Show, FuseCheckAdError.NO_FILL, new HashSet<>(vast),
                new AdapterLoadResult(1, false, 0, 20, new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "No fill"))));
        assertEquals("Result: Failed to Load with error: NO_FILL \nVast Errors: [303@1000]\n[\nProvider id: 1 Did Not Load Start time: 0"
                + " Duration: 20 Error: PROVIDER_NO_FILL: No fill\n]", result.toString());
    }
}
