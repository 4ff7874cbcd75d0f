/*
 * Feeds a VastTagHandler an ad body reply from a local MediationServer and checks what it does
 * with each VAST entry: which are parsed into CacheableVastObjects, which per-provider limits the
 * VastCacheManager gets, the report sent under action 89 for each entry, and the status updates
 * its listener sees. A second server instance serves the video and a fetched tag. Because the API
 * sends in order, a second request is used to wait until every report of the first has gone out.
 * vast and mediaFile also build the tags for the parser test.
 */
package com.peltabex.mediation.api.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.server.MediationServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VastTagHandlerTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Smallest inline linear VAST 3.0 document around the given MediaFile elements; the parser
     * test strips its version attribute to fail the schema check.
     */
    public static String vast(String mediaFiles) {
        return "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>" + mediaFiles
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * A progressive 640x360 media file with its URL in CDATA, so a query such as "?flv" needs no
     * escaping.
     */
    public static String mediaFile(String type, String url) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"640\" height=\"360\"><![CDATA[" + url + "]]></MediaFile>";
    }

    /**
     * One adAdapterParameters entry: the adapter id plus a values object filled from alternating
     * key and value arguments, so the arguments must come in pairs.
     */
    private static JSONObject entry(int id, String... keysAndValues) throws Exception {
        JSONObject values = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject().put("id", id).put("values", values);
    }

    /** Sends an action and waits for its reply to pass the response handlers. */
    private static void await(API api, boolean adBody) throws Exception {
        // Only completion counts the latch down; a failed request leaves it at one, and the
        // assertion below fails after 20 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        Action.ActionListener<Void> listener = new Action.ActionListener<Void>(null) {
            public void onActionRequestCompleted(Void object, Response response) {
                done.countDown();
            }

            public void onActionRequestFailed(Void object, @NonNull FuseError error) {
            }
        };
        if (adBody) {
            api.requestAdBody("7,8", listener);
        } else {
            api.suspendSession(listener);
        }
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void vastEntriesOfAnAdBodyReplyAreParsedCachedAndReported() throws Exception {
        File folder = mTmp.newFolder();
        // 1234 zero bytes, the size the HEAD request later reports for the chosen video.
        Files.write(new File(folder, "v.mp4").toPath(), new byte[1234]);
        MediationServer files = new MediationServer(null, folder);
        files.start();
        String video = files.baseUrl() + "files/v.mp4";
        Files.write(new File(folder, "tag.xml").toPath(), vast(mediaFile("video/mp4", video)).getBytes(StandardCharsets.UTF_8));

        // Config 7 sets a 5000 ms download limit and a "2.5" size cap; config 8's "big" can't be
        // read and falls back. Config 9 is not VAST, so its entry is neither parsed nor reported.
        // Of the six entries, the first two are good (inline, and a URL fetched from tag.xml), the
        // third is truncated XML, the fourth points at a file that does not exist, and the fifth
        // has no script.
        JSONObject reply = new JSONObject()
                .put("vastPriorityList", new JSONArray().put(8).put(7))
                .put("adAdapterConfigs", new JSONArray()
                        .put(new JSONObject().put("id", 7).put("className", "Vast").put("isVast", true)
                                .put("shouldValidateSchema", true).put("vastCacheTimeout", 5000).put("maxVastFileSize", "2.5"))
                        .put(new JSONObject().put("id", 8).put("className", "Vast").put("isVast", true).put("maxVastFileSize", "big"))
                        .put(new JSONObject().put("id", 9).put("className", "Other")))
                .put("adAdapterParameters", new JSONArray()
                        .put(entry(7, "script", vast(mediaFile("video/x-flv", video + "?flv") + mediaFile("video/mp4", video)),
                                "serve_id", "s1", "campaign_id", "42", "ttl_s", "60"))
                        .put(entry(8, "script", files.baseUrl() + "files/tag.xml", "serve_id", "s2", "campaign_id", "abc", "ttl_s", "x"))
                        .put(entry(7, "script", "<VAST version=\"3.0\"><Ad>", "serve_id", "s3"))
                        .put(entry(8, "script", files.baseUrl() + "files/missing.xml", "serve_id", "s4"))
                        .put(entry(7, "serve_id", "noScript"))
                        .put(entry(9, "script", vast(mediaFile("video/mp4", video)), "serve_id", "notVast")));
        // The replies file maps action code 82, the ad body request's code, to this reply.
        File replies = mTmp.newFile();
        Files.write(replies.toPath(), new JSONObject().put("82", reply).toString().getBytes(StandardCharsets.UTF_8));
        MediationServer server = new MediationServer(replies, null);
        int port = server.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProvider activityProvider = new ActivityProvider(activity);
        API api = new API("127.0.0.1:" + port,
                new DeviceInfo(activity, new PersistentStorage(activity), activityProvider));
        final StringBuilder statuses = new StringBuilder();
        // Created as the start class creates it (a process singleton, so an earlier test's is dropped);
        // the start class's listener hands statuses to the API.
        Field instance = VastCacheManager.class.getDeclaredField("instance");
        // The field is private and static, so it is opened and cleared before createInstance
        // builds a fresh one for this activity and listener.
        instance.setAccessible(true);
        instance.set(null, null);
        VastCacheManager cache = VastCacheManager.createInstance(activity, new VastCacheManager.Listener() {
            @Override
            public void onVastContentExpired(int providerId, @Nullable String serveId, long timeExpired, long expiryTime) {
            }

            @Override
            public void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration, float downloadFileSize,
                                       int status, int httpStatusCode, @NonNull String host, @NonNull String path,
                                       @Nullable Integer campaignId, @Nullable String crid) {
                // The entry's serve id arrives as crid, so "7s3" reads as provider 7 with serve
                // s3.
                statuses.append(providerId + crid + ":" + status + "/" + httpStatusCode + host + path + " ");
            }
        });
        final List<CacheableVastObject> parsed = new ArrayList<>();
        api.addResponseHandler(new VastTagHandler(activityProvider, cache, api, () -> System.currentTimeMillis() - 50) {
            @Override
            public void onTagParsed(CacheableVastObject cvo) {
                parsed.add(cvo);
                // Handing the object on to super keeps the handler's own handling, which the
                // QUEUED states below depend on.
                super.onTagParsed(cvo);
            }
        });
        await(api, true);
        // The API sends in order: once this reply is in, every report of the first reply is too.
        await(api, false);
        files.stop();
        server.stop();

        // The mp4 is picked over the flv; size and status come from the HEAD request.
        assertEquals(2, parsed.size());
        // Parsing keeps entry order rather than the 8-before-7 priority list, so the inline entry
        // for 7 comes first.
        CacheableVastObject inline = parsed.get(0), fetched = parsed.get(1);
        assertEquals("7 " + video + " 1234 200 s1 42 60", inline.providerId + " " + inline.videoUrl + " " + inline.fileSize
                + " " + inline.headRequestStatusCode + " " + inline.serveId + " " + inline.campaignId + " " + inline.ttl);
        // Unparseable campaign and ttl: none, and the tag never expires.
        assertEquals("8 s2 null null " + Long.MAX_VALUE, fetched.providerId + " " + fetched.serveId + " " + fetched.campaignId
                + " " + fetched.ttl + " " + fetched.expiryTime);
        // One object is inline and one comes through tag.xml, but both point at the same v.mp4
        // URL.
        assertTrue(inline.isSameFile(fetched));
        assertEquals(VastCacheManager.AdState.QUEUED, cache.getAdState(7));
        assertEquals(VastCacheManager.AdState.QUEUED, cache.getAdState(8));
        // Worked limits: 7 keeps its 5000 ms and 8 gets 30000. "2.5" is read as megabytes, 2.5 ×
        // 1000000 = 2500000 bytes, while "big" falls back to 30000000.
        assertEquals(5000, cache.getProviderDownloadTimeLimit(7));
        assertEquals(30000, cache.getProviderDownloadTimeLimit(8));
        assertEquals(2500000, cache.getProviderMaxFileSize(7));
        assertEquals(30000000, cache.getProviderMaxFileSize(8));

        StringBuilder bodies = new StringBuilder();
        for (Map<String, String> r : server.requests()) {
            // Action 89 carries one report per VAST entry, with adapter, serve and campaign.
            if ("89".equals(r.get("action"))) {
                bodies.append(r.get("adapter_id") + r.get("serve_id") + r.get("campaign_id") + " ");
            }
        }
        // Four reports in entry order: s1 with campaign 42, then s2, whose "abc" campaign goes out
        // as null, then the broken tag s3 and the missing tag s4. The entry without a script and
        // the non-VAST entry send none.
        assertEquals("7s142 8s2null 7s3null 8s4null ", bodies.toString());
        // Only the two failures reach the listener. The truncated XML reports status 100 with no
        // HTTP code (-1) and no host or path; the missing tag reports 301 with the server's 404,
        // its host and its path.
        assertEquals("7s3:100/-1 8s4:301/404127.0.0.1/files/missing.xml ", statuses.toString());
    }
}
