/*
 * Exercises VastCacheManager over a real CacheManager writing into a temporary folder, with a
 * hand-moved clock, a switchable wifi answer and a local MediationServer serving generated videos.
 * Listener calls are recorded as strings in events and compared against expected sequences. The
 * processing timer is swapped for one that only collects tasks, so each processing turn runs on
 * the test thread, either through processingTask.run or by running a collected task. The tests
 * cover priority order and restart, connection and size limits, eviction in a full cache, and
 * display, close, playback error, expiry and sweep.
 */
package com.peltabex.mediation.caching;

import static com.peltabex.mediation.caching.VastCacheManager.AdState.CACHED;
import static com.peltabex.mediation.caching.VastCacheManager.AdState.NO_FILL;
import static com.peltabex.mediation.caching.VastCacheManager.AdState.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltabex.server.MediationServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class VastCacheManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Listener calls as strings: "provider:status" for status updates, "expired provider serve"
     * for expiry and "gone provider" for lost content.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Tasks handed to the replacement Timer, which never runs them; the sweep test runs the last
     * one itself.
     */
    private final List<TimerTask> scheduled = new ArrayList<>();
    private final long[] now = {0};
    /**
     * Returned by the WifiChecker; when false, the numCacheOnCell limit applies instead of
     * numCacheOnWifi.
     */
    private boolean wifi = true;
    private MediationServer server;
    private File videos;
    private File cacheDir;
    private CacheManager cache;
    private VastCacheManager vcm;
    private final CacheManager.TimeProvider clock = new CacheManager.TimeProvider() {
        @Override
        public long getCurrentTime() {
            return now[0];
        }
    };
    private final VastCacheManager.Listener listener = new VastCacheManager.Listener() {
        @Override
        public void onVastContentExpired(int providerId, String serveId, long timeExpired, long expiryTime) {
            events.add("expired " + providerId + " " + serveId);
        }

        @Override
        public void onStatusUpdate(int providerId, Long downloadTimestamp, long downloadDuration, float downloadFileSize,
                                   int status, int httpStatusCode, String host, String path, Integer campaignId, String crid) {
            events.add(providerId + ":" + status);
        }
    };

    @Before
    public void setUp() throws Exception {
        videos = tmp.newFolder("videos");
        cacheDir = new File(tmp.getRoot(), "cache");
        server = new MediationServer(null, videos);
        server.start();
    }

    @After
    public void tearDown() {
        // Each java.util.Timer owns a background thread, so the replacement made in start is
        // cancelled here too.
        vcm.processingDelayTimer.cancel();
        server.stop();
    }

    /** Builds the manager as the start does, with its Timer only collecting the tasks. */
    private void start(VastCacheConfig config, int... priorities) {
        Context context = RuntimeEnvironment.getApplication();
        // The CacheManager gets the hand-moved clock and the config's cache size, and shares the
        // recording listener.
        cache = new CacheManager(cacheDir, new CacheManifest(), clock, config.cacheSizeBytes, listener);
        vcm = new VastCacheManager(context, config, cache, new VastCacheManager.ConnectionFactory(),
                new VastCacheManager.WifiChecker() {
                    @Override
                    public boolean isConnectedToWifi(Context c) {
                        return wifi;
                    }
                }, listener);
        // The Timer made in the constructor is cancelled and replaced by one whose schedule only
        // records the task, so no processing turn or sweep starts on its own.
        vcm.processingDelayTimer.cancel();
        vcm.processingDelayTimer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                scheduled.add(task);
            }
        };
        vcm.addAvailabilityListener(new VastCacheManager.AvailabilityListener() {
            @Override
            public void onVastContentNoLongerAvailable(CacheableVastObject vastObject) {
                events.add("gone " + vastObject.providerId);
            }

            @Override
            public void onVastVideoLoaded(int providerId) {
            }
        });
        // Config, priorities and initialize come after the timer swap, so anything they schedule
        // is collected.
        vcm.setVastCacheConfig(config);
        vcm.setPriorityList(priorities);
        vcm.initialize();
    }

    private CacheableVastObject video(int provider, String name, long size, long expiryTime) throws Exception {
        File file = new File(videos, name);
        // The file is written only if it is missing and the size is positive. A size of 0 leaves
        // nothing to serve, and a name already written keeps its first bytes even when a later
        // call states another size.
        if (!file.exists() && size > 0) {
            byte[] bytes = new byte[(int) size];
            // Each byte holds the provider id, so copies made for different providers differ in
            // content.
            Arrays.fill(bytes, (byte) provider);
            Files.write(file.toPath(), bytes);
        }
        return new CacheableVastObject(provider, name, size, new URL(server.baseUrl() + "files/" + name),
                "s" + provider, 7, 60, expiryTime, 200);
    }

    private CacheableVastObject add(int provider, String name, long size) throws Exception {
        // A Long.MAX_VALUE expiry means these objects never expire by time.
        CacheableVastObject object = video(provider, name, size, Long.MAX_VALUE);
        vcm.addVastCacheObject(object);
        return object;
    }

    /** Runs the pending processing turn, queueing one on wifi if none is pending. */
    private void process() {
        vcm.queueProcessing(0, true);
        vcm.processingTask.run();
    }

    private void assertStates(VastCacheManager.AdState state, int... providers) {
        for (int provider : providers) {
            assertEquals("provider " + provider, state, vcm.getAdState(provider));
        }
    }

    @Test
    public void queuedVideosAreCachedInPriorityOrderAndSurviveRestart() throws Exception {
        VastCacheConfig config = new VastCacheConfig();
        config.numCacheOnWifi = 2;
        start(config, 2, 1, 3);
        // Before any object is added, a provider reads NO_FILL.
        assertStates(NO_FILL, 1);
        CacheableVastObject a = add(1, "a.mp4", 300);
        add(2, "b.mp4", 200);
        add(3, "c.mp4", 100);
        assertStates(QUEUED, 1, 2, 3);

        // On wifi with numCacheOnWifi 2, one turn downloads in priority order, 2 then 1, each
        // reporting 1000, and leaves 3 queued.
        vcm.processingTask.run();
        assertEquals(Arrays.asList("2:1000", "1:1000"), events);
        assertStates(CACHED, 1, 2);
        assertStates(QUEUED, 3);
        assertArrayEquals(Files.readAllBytes(new File(videos, "a.mp4").toPath()),
                Files.readAllBytes(new File(vcm.getLocalUri(a).getPath()).toPath()));

        // Same file and size as provider 1's: it is served from the cache at once, reporting 1001
        // without a processing turn.
        add(3, "a.mp4", 300);
        assertEquals("3:1001", events.get(2));
        assertStates(CACHED, 3);

        // A fresh CacheManager over the same folder reads back the cached file and both serve ids
        // that used it.
        CacheManager restarted = new CacheManager(cacheDir, new CacheManifest(), clock, 1000000, listener);
        restarted.startup();
        assertEquals(CacheManager.FileState.Cached, restarted.getFileState("a.mp4", 300));
        assertEquals(new HashSet<>(Arrays.asList("s1", "s3")),
                new HashSet<>(restarted.getAllAssets().get(restarted.generateHash("a.mp4", 300)).serveIds));
    }

    @Test
    public void downloadsAreLimitedByConnectionSizeAndResponse() throws Exception {
        VastCacheConfig config = new VastCacheConfig();
        config.numCacheOnWifi = 3;
        wifi = false;
        start(config, 1, 2, 3, 4);
        // 199 bytes is under b's 200, so provider 2 is rejected with 400.
        vcm.setProviderMaxFileSize(2, 199);
        add(1, "a.mp4", 100);
        add(2, "b.mp4", 200);
        add(3, "missing.mp4", 0);
        // Writes d.mp4 with 100 bytes first; the next call claims 150, and that mismatch ends in
        // 402 with no file kept.
        video(4, "d.mp4", 100, Long.MAX_VALUE);
        add(4, "d.mp4", 150);
        // Off wifi, numCacheOnCell bounds the downloads: with 0 nothing is cached, with 1 only the
        // top priority.
        config.numCacheOnCell = 0;
        vcm.processingTask.run();
        assertStates(QUEUED, 1);
        config.numCacheOnCell = 1;
        vcm.queueProcessing(0, false);
        vcm.processingTask.run();
        assertStates(CACHED, 1);
        assertStates(QUEUED, 2, 3, 4);

        process();
        // The file that was never written reports 401; each failure leaves its provider NO_FILL.
        assertEquals(Arrays.asList("1:1000", "2:400", "3:401", "4:402"), events);
        assertStates(NO_FILL, 2, 3, 4);
        assertFalse(new File(cacheDir, "d.mp4").exists());
    }

    @Test
    public void fullCacheEvictsExpiredConsumedThenSortedOrReports1002() throws Exception {
        VastCacheConfig config = new VastCacheConfig();
        config.cacheSizeBytes = 1000;
        config.ttl = 100;
        config.numCacheOnWifi = 10;
        start(config, 6, 1, 2, 3, 4, 5);
        add(1, "x.mp4", 300);
        process();
        // With ttl 100, x cached at time 0 counts as expired at 150000; y and z are cached at that
        // time.
        now[0] = 150000;
        add(2, "y.mp4", 300);
        add(3, "z.mp4", 300);
        process();
        cache.markFileAsDisplayed("y.mp4", 300);
        now[0] = 160000;

        // 100 bytes free, 350 more needed: the expired x and the consumed y go, z stays.
        add(4, "w.mp4", 450);
        process();
        // 100 free plus the 600 freed gives 700, enough for w's 450, leaving z and w with 750 in
        // use.
        assertStates(NO_FILL, 1, 2);
        assertStates(CACHED, 3, 4);
        assertFalse(new File(cacheDir, "x.mp4").exists());

        // 250 needed: z expires first, so it goes and w stays.
        now[0] = 200000;
        // 250 free and 500 asked. z and w expire one ttl after being cached, at 150000 and 160000
        // plus the ttl, so z sorts first, and deleting it frees 550.
        add(5, "v.mp4", 500);
        process();
        assertStates(NO_FILL, 3);
        assertStates(CACHED, 4, 5);

        // 951 needed, only 950 can be freed: nothing is deleted.
        events.clear();
        // With 950 in use, u's 1001 bytes exceed the whole 1000-byte cache.
        add(6, "u.mp4", 1001);
        process();
        assertEquals(Arrays.asList("6:1002"), events);
        assertStates(CACHED, 4, 5);
        assertStates(QUEUED, 6);
    }

    @Test
    public void displayCloseErrorExpiryAndSweep() throws Exception {
        VastCacheConfig config = new VastCacheConfig();
        config.ttl = 100;
        start(config, 1, 2, 3, 4);
        CacheableVastObject a = add(1, "a.mp4", 100);
        process();
        // Displaying a turns it Consumed; while a is still open, the next turn leaves b queued.
        vcm.onAdDisplayed(a);
        assertEquals(CacheManager.FileState.Consumed, vcm.debugGetFileState("a.mp4"));
        CacheableVastObject b = add(2, "b.mp4", 100);
        process();
        assertStates(QUEUED, 2);

        // While processing holds the manager, a new ad object and a close wait for it.
        CacheableVastObject e = video(5, "e.mp4", 100, Long.MAX_VALUE);
        Thread adding = new Thread(() -> vcm.addVastCacheObject(e));
        Thread closing = new Thread(() -> vcm.onAdClosed(a));
        // While this thread holds the manager's monitor, neither call has changed a state after
        // 200 ms, so both wait for that monitor.
        synchronized (vcm) {
            adding.start();
            closing.start();
            adding.join(200);
            closing.join(200);
            assertStates(NO_FILL, 5);
            assertStates(CACHED, 1);
        }
        adding.join();
        closing.join();
        assertStates(QUEUED, 5);
        // After the close, this turn drops a and caches b.
        vcm.processingTask.run();
        assertStates(NO_FILL, 1);
        assertStates(CACHED, 2);

        // A playback error with code 405 reports 2:405, tells availability listeners the object is
        // gone, and deletes its file.
        vcm.onVastPlaybackError(b, 405);
        assertStates(NO_FILL, 2);
        assertTrue(events.containsAll(Arrays.asList("2:405", "gone 2")));
        assertFalse(new File(cacheDir, "b.mp4").exists());

        // This expiry is checked against the wall clock, not the hand-moved one: now[0] is still
        // 0, yet an expiry 1 ms before System.currentTimeMillis counts as passed.
        vcm.addVastCacheObject(video(3, "c.mp4", 100, System.currentTimeMillis() - 1));
        vcm.checkAdsForExpiry();
        assertTrue(events.contains("expired 3 s3"));
        assertStates(NO_FILL, 3);

        add(4, "d.mp4", 100);
        process();
        // The 101000 ms step moves d past the ttl of 100.
        now[0] += 101000;
        final List<String> reports = new ArrayList<>();
        vcm.setDebugListener(new VastCacheManager.DebugListener() {
            @Override
            public void onVastStatusReported(String statusJson) {
            }

            @Override
            public void onVastCacheSweepStarted() {
                reports.add("started");
            }

            @Override
            public void onVastCacheSweepFinished(String report) {
                reports.add(report);
            }
        });
        // The last collected task is the sweep: it reports its start and then a JSON array whose
        // first entry describes d.
        scheduled.get(scheduled.size() - 1).run();
        JSONObject entry = new JSONArray(reports.get(1)).getJSONObject(0);
        assertEquals("d.mp4 s4 3 1", entry.getString("file_name") + " " + entry.getString("serve_id") + " "
                + entry.getString("priority_status") + " " + entry.getInt("deletion_Status"));
        assertEquals(2, reports.size());
        assertStates(NO_FILL, 4);
        // a.mp4 stays on disk even though provider 1 reads NO_FILL.
        assertTrue(new File(cacheDir, "a.mp4").exists());
    }
}
