/*
 * Runs VastTagParserTask.doInBackground on the test thread with one ModelParsingInfo and collects
 * its single callback, either a parsed object or a "code/subCode" string, since the class is its
 * own listener. It checks media choice, the schema check, expiry, equality of duplicates and the
 * error codes for bad tags, missing media and a timed-out fetch.
 */
package com.peltabex.mediation.caching.vast;

import static com.peltabex.mediation.api.handlers.VastTagHandlerTest.mediaFile;
import static com.peltabex.mediation.api.handlers.VastTagHandlerTest.vast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;
import com.peltabex.mediation.vast.util.DefaultMediaPicker.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastTagParserTaskTest implements VastTagParserTask.Listener {
    // Port 1 on loopback is closed: the HEAD request fails at once.
    private static final String VIDEO = "http://127.0.0.1:1/v/ad.mp4";
    private static final String TAG = vast(mediaFile("video/mp4", VIDEO));
    private final List<Object> mResults = new ArrayList<>();
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The 60 passed here becomes an expiry about 60000 ms ahead, and timeLimit bounds the fetch
     * when the script is a URL.
     */
    private Object parse(int providerId, String xmlOrUrl, boolean validate, String serveId, long timeLimit) {
        mResults.clear();
        new VastTagParserTask(mActivity, new CacheableVastObjectFactory(new DefaultMediaPicker(mActivity)), this).doInBackground(
                Arrays.asList(new ModelParsingInfo(providerId, xmlOrUrl, validate, serveId, 5, 60, false, null, null, -1, timeLimit)));
        // Each info yields exactly one callback, a CacheableVastObject or a "code/subCode" string.
        assertEquals(1, mResults.size());
        return mResults.get(0);
    }

    @Override
    public void onTagParsed(CacheableVastObject cvo) {
        mResults.add(cvo);
    }

    @Override
    public void onParsingError(int code, int subCode, ModelParsingInfo model) {
        mResults.add(code + "/" + subCode);
    }

    @Test
    public void mediaChoiceSchemaCheckAndErrorCodes() throws Exception {
        DisplayMetrics screen = mActivity.getResources().getDisplayMetrics();
        int w = screen.widthPixels, h = screen.heightPixels;
        MediaFile exactButFlash = new MediaFile(new URL(VIDEO), "video/x-flv", w, h);
        MediaFile far = new MediaFile(new URL(VIDEO), "video/mp4", w + 50, h + 50);
        // Turned sideways but nearer the screen's size: orientation does not count.
        MediaFile near = new MediaFile(new URL(VIDEO), "Video/WebM", h + 2, w);
        // Worked pick: flv is dropped even at the exact screen size. mp4 is 50 px off each way,
        // the WebM only 2 px, so WebM wins, its type matched regardless of case.
        DefaultMediaPicker picker = new DefaultMediaPicker(mActivity);
        assertEquals(near, picker.pick(Arrays.asList(exactButFlash, far, near)));
        // With no playable type left, the picker returns null.
        assertNull(picker.pick(Arrays.asList(exactButFlash)));

        // Without a version, or with a MediaFile lacking delivery: fails only the schema check.
        String noVersion = TAG.replace(" version=\"3.0\"", "");
        // 101 is the schema failure; without validation the same tag parses.
        assertEquals("101/-1", parse(3, noVersion, true, "s", 0));
        assertEquals("101/-1", parse(3, TAG.replace("delivery=\"progressive\"", ""), true, "s", 0));
        CacheableVastObject a = (CacheableVastObject) parse(3, noVersion, false, "s", 0);
        // The HEAD request failed: size and status unknown.
        assertEquals(VIDEO + " -1 -1", a.videoUrl + " " + a.fileSize + " " + a.headRequestStatusCode);
        assertTrue(Math.abs(a.expiryTime - System.currentTimeMillis() - 60000) < 5000);

        // The same tag again is a duplicate; another provider's or serve's tag only shares the file.
        CacheableVastObject b = (CacheableVastObject) parse(4, TAG, true, "s", 0);
        CacheableVastObject c = (CacheableVastObject) parse(3, TAG, false, "t", 0);
        assertEquals(a, parse(3, TAG, false, "s", 0));
        assertTrue(a.isSameFile(b) && a.isSameFile(c));
        assertNotEquals(a, b);
        assertNotEquals(a, c);

        // A valid VAST root with no ad gives 303.
        assertEquals("303/-1", parse(3, "<VAST version=\"3.0\"/>", true, "s", 0));
        // With only the flv media file left, nothing can be picked: 403.
        assertEquals("403/-1", parse(3, TAG.replace("mp4\"", "x-flv\""), false, "s", 0));
        // A server that takes the connection but never answers: the fetch times out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A 300 ms limit against a socket that accepts into its backlog but never answers
            // gives 301.
            assertEquals("301/-1", parse(3, "http://127.0.0.1:" + silent.getLocalPort() + "/tag.xml", false, "s", 300));
        }
    }
}
