/*
 * Runs the whole SDK in one JUnit method on Robolectric's main looper. The reply files are copied
 * into a temporary directory with "SERVER" replaced by a free local port, and a MediationServer is
 * started on that port. The app's meta-data is pointed at the server before Mediation.start reads
 * it. Most SDK work reaches the app through posts to the main looper or through the server's own
 * thread, so every wait goes through waitFor, which idles the looper between polls.
 */
package com.peltabex.mediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdEvents;
import com.peltabex.mediation.ads.adapters.ALActivity;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.server.MediationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's part, under Robolectric: its Activity starts the SDK against the server stand-in,
 * shows an ad from each network through a zone that it builds, then pauses past the suspend
 * timeout and resumes. The server prints each request it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {
    /**
     * Polls up to 3000 times with a 10 ms sleep, so the wait is at least 30 s, and idles the main
     * looper on each round so that work posted from the API thread runs. It checks the condition
     * once more to print yes or NO and does not fail the run either way.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("[app] " + what + ": " + (condition.getAsBoolean() ? "yes" : "NO"));
    }

    @Test
    public void run() throws Exception {
        // The replies and the VAST tag name the server as SERVER: it becomes this run's address.
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed right away so
        // that the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File dir = Files.createTempDirectory("mediation-example").toFile();
        new File(dir, "files").mkdir();
        for (String name : new String[]{"replies.json", "files/ad.xml", "files/video.mp4"}) {
            byte[] bytes = Files.readAllBytes(new File("examples/mediation", name).toPath());
            // The video is binary and is copied byte for byte; only the text files are decoded as
            // UTF-8 for the replacement.
            if (!name.endsWith(".mp4")) {
                bytes = new String(bytes, StandardCharsets.UTF_8).replace("SERVER", "http://127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8);
            }
            Files.write(new File(dir, name).toPath(), bytes);
        }
        MediationServer server = new MediationServer(new File(dir, "replies.json"), new File(dir, "files"));
        server.start(port);

        // The app's manifest names the server.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = app.get();
        Bundle metaData = new Bundle();
        metaData.putString("com.peltabex.mediation.server", "127.0.0.1:" + port);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        // Returns at once with an empty collection; the adapters only appear after the session
        // reply is handled and its work is posted to the main looper.
        final AdAdapterCollection adapters = Mediation.start(activity);
        waitFor("adapters created", () -> adapters.getAll().size() == 4);
        // Advances the looper clock by 1 s so that delayed main-thread tasks due in that window
        // run, such as those scheduled on Mediation's main handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        AdZone zone = new AdZone(new AdZone.Waterfall(1, 2, 3), null, null);
        AdEvents listener = new AdEvents();
        // Idling after each load lets that adapter's main-thread callbacks reach the listener
        // before the next load starts.
        for (AdAdapter adapter : adapters.getAdaptersForZone(zone)) {
            adapter.load(listener, zone);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("[app] available in zone: " + adapters.getAvailableAdaptersStringForZone(zone));
        AdAdapter top;
        // The loop ends only when no adapter in the zone reports an ad available.
        while ((top = adapters.getTopAvailableAdapterForZone(zone)) != null) {
            top.display(zone, activity, listener);
            // Android would start the activity that the network asked for, over the app's.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Follows Android's order: the app pauses, the ad activity runs through its whole
            // lifecycle, and then the app resumes.
            if (started != null) {
                app.pause();
                ActivityController<ALActivity> ad = Robolectric.buildActivity(ALActivity.class, started).setup();
                shadowOf(Looper.getMainLooper()).idle();
                ad.pause().stop().destroy();
                app.resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("[app] ad events: " + listener.list);

        final VastCacheManager vastCache = VastCacheManager.getInstance();
        // Checks the cache state under id 4.
        waitFor("VAST video cached", () -> vastCache.getAdState(4) == VastCacheManager.AdState.CACHED);
        System.out.println("[app] VAST video at " + vastCache.getLocalUri(vastCache.getCachedAd(4)));

        System.out.println("[app] paused past the suspend timeout");
        app.pause();
        // A real sleep: the main looper is not idled during it, so nothing posted to it runs until
        // after the resume.
        Thread.sleep(16000);
        app.resume();
        // Scans every request the server has logged on each poll, looking for one whose action
        // field is "25".
        waitFor("session resumed", () -> server.requests().stream().anyMatch(r -> "25".equals(r.get("action"))));
        // Gives the API thread time to read the reply and post any main-thread work, which the
        // idleFor below then runs.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor("ad bodies requested", () -> server.requests().stream().anyMatch(r -> "82".equals(r.get("action"))));
        // Gives the server time to print the last request before it stops.
        Thread.sleep(300);
        server.stop();
    }
}
