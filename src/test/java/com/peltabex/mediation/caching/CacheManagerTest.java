/*
 * Drives CacheManager.saveFile with in-memory streams and a hand-stepped clock. It checks a file's
 * state during and after a save, free space in a 1000-byte cache, the disk pressure threshold,
 * display and expiry, and what is left behind by a save that overruns its time limit or cannot
 * read.
 */
package com.peltabex.mediation.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each clock read adds tick to now, so a nonzero tick makes time pass inside saveFile between
     * its own reads.
     */
    private final long[] now = {0};
    private final long[] tick = {0};

    @Test
    public void saveFileStatesAndFailures() throws Exception {
        File dir = tmp.getRoot();
        final CacheManager cache = new CacheManager(dir, new CacheManifest(), new CacheManager.TimeProvider() {
            @Override
            public long getCurrentTime() {
                return now[0] += tick[0];
            }
        }, 1000, new CacheManager.Listener() {
        });
        cache.startup();
        final List<CacheManager.FileState> seen = new ArrayList<>();
        InputStream watched = new ByteArrayInputStream(new byte[600]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Called from inside the copy, so it sees the file while the save is still
                // running.
                seen.add(cache.getFileState("a.mp4", 600));
                return super.read(b, off, len);
            }
        };
        CacheResult saved = cache.saveFile("a.mp4", 10, 600, "s1", 1000, watched);
        assertEquals(CacheManager.FileState.Downloading, seen.get(0));
        assertEquals(CacheResult.DOWNLOADED, saved.errorCode);
        assertEquals(600, saved.fileSize);
        assertEquals(CacheManager.FileState.Cached, cache.getFileState("a.mp4", 600));
        // The 1000-byte cache minus the 600 bytes saved leaves 400.
        assertEquals(400, cache.getAvailableDiskSpace());

        // 600 bytes in use is not over a threshold of 600 but is over 599, so the comparison is
        // strict.
        cache.setDiskPressureThreshold(600);
        assertFalse(cache.isOverDiskPressureThreshold());
        cache.setDiskPressureThreshold(599);
        assertTrue(cache.isOverDiskPressureThreshold());

        cache.markFileAsDisplayed("a.mp4", 600);
        assertEquals(CacheManager.FileState.Consumed, cache.getFileState("a.mp4"));
        // The displayed file reads Expired once the clock jumps 10001 ms.
        now[0] += 10001;
        assertEquals(CacheManager.FileState.Expired, cache.getFileState("a.mp4", 600));
        // Updating it with a new serve id makes it read Consumed again.
        cache.updateFile("a.mp4", 600, 10, "s2");
        assertEquals(CacheManager.FileState.Consumed, cache.getFileState("a.mp4", 600));

        // Each clock read now adds 1 ms, so a 1 ms limit runs out before the 40000 bytes are
        // copied.
        tick[0] = 1;
        assertEquals(CacheResult.ERROR_TIME_LIMIT,
                cache.saveFile("late.mp4", 10, 40000, null, 1, new ByteArrayInputStream(new byte[40000])).errorCode);
        tick[0] = 0;
        // Throws on the first read, so the save fails before any byte arrives.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset");
            }
        };
        assertEquals(CacheResult.ERROR_DOWNLOAD_FAILED, cache.saveFile("cut.mp4", 10, 10, null, 1000, broken).errorCode);
        // Neither failure leaves a state, a file on disk or a local URI behind.
        for (String name : new String[]{"late.mp4", "cut.mp4"}) {
            assertEquals(CacheManager.FileState.NotCached, cache.getFileState(name));
            assertFalse(new File(dir, name).exists());
            assertNull(cache.getLocalUri(name, 10));
        }
    }
}
