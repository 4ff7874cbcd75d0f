/*
 * Drives an ActivityMonitor through Robolectric activity pauses and resumes against a local
 * MediationServer that answers from a JSON string, then checks which requests reach the server and
 * when. Each test must call startMonitor first: it builds the activity controller, the server, the
 * API and the adapter collection, and it records through timerStarted whether a pause started the
 * pause timer. After a suspend and a resume, the tests step the main looper's virtual clock to the
 * millisecond to show when the delayed action 82 request goes out. stopServer shuts the server
 * down after each test.
 */
package com.peltabex.mediation;

import static com.peltabex.mediation.MediationTest.request;
import static com.peltabex.mediation.MediationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.location.LocationService;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.server.MediationServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityMonitorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediationServer server;
    private ActivityController<Activity> controller;
    private ActivityMonitor monitor;
    /**
     * Set only by the monitor's timer callback, so it shows whether a pause was taken as leaving
     * the app; each test starts with it false.
     */
    private boolean timerStarted;

    /** Joins the monitor to the real API and collection as the start does, with a timer that fires on demand. */
    private void startMonitor(String replies) throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        server = MediationTest.startServer(activity, folder.getRoot(), replies);
        ActivityProvider provider = new ActivityProvider(activity);
        DeviceInfo deviceInfo = new DeviceInfo(activity, new PersistentStorage(activity), provider);
        API api = new API(server.baseUrl().substring("http://".length()).replace("/", ""), deviceInfo);
        AdAdapterCollection collection = new AdAdapterCollection(new AdAdapterFactory(provider, new InAppBillingConnection(), deviceInfo));
        monitor = new ActivityMonitor(activity, provider, api, new LocationService(), collection,
                new AdBodyRequestManager(api, collection), new ActivityMonitor.ActivityTimer() {
                    @Override
                    public void startPauseTimer() {
                        timerStarted = true;
                    }
                });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void suspendThenResumeSendsLocationAndRequestsAdBodies() throws Exception {
        // The reply to action 25 sets autoFetchAdsDelay to 500, and the looper steps below show it
        // as the wait in milliseconds before the action 82 request.
        startMonitor("{\"25\": {\"autoFetchAdsDelay\": 500}}");
        Application app = controller.get().getApplication();
        // Granting fine location and feeding a GPS fix before the pause lets the resume request
        // carry lat, lon and accuracy; the other test skips this and sees no lat.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        location.setAccuracy(8);
        location.setTime(1000);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);

        controller.pause();
        assertTrue(timerStarted);
        // The test calls onProbablySuspended directly, as the started timer would, so the
        // following resume counts as a return after suspension.
        monitor.onProbablySuspended();
        controller.resume();
        waitForBodyRequestScheduled();

        assertEquals("24", server.requests().get(0).get("action"));
        assertEquals("52.5", request(server, "25").get("lat"));
        assertEquals("13.25", request(server, "25").get("lon"));
        // Accuracy is a float, so 8 is sent as "8.0".
        assertEquals("8.0", request(server, "25").get("accuracy"));
        // No adapters were created, and adapter_ids is sent as -1.
        assertEquals("-1", request(server, "25").get("adapter_ids"));
        // At 499 ms of virtual time the request is still pending; one more millisecond reaches the
        // 500 ms delay and releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(request(server, "82"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> request(server, "82") != null);
        assertEquals("/ads", request(server, "82").get("endpoint"));
    }

    @Test
    public void withoutDelayTheBodyRequestWaitsThirtySecondsAndLatePausesAreIgnored() throws Exception {
        startMonitor("{}");
        // The second activity is built and resumed before the first one pauses, so it is already
        // the current activity when that pause arrives.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity's pause arrives after another activity resumed: it is ignored.
        controller.pause();
        assertFalse(timerStarted);
        // Because the late pause was ignored, the session stays Active.
        assertEquals(ActivityMonitor.SessionStatus.Active, monitor.getSessionStatus());

        second.pause();
        monitor.onProbablySuspended();
        controller.resume();
        waitForBodyRequestScheduled();
        // No location permission was granted, so the resume request has no lat.
        assertNull(request(server, "25").get("lat"));
        // With no autoFetchAdsDelay in the reply, the body request waits 30000 ms: nothing is sent
        // at 29999, and it is sent one millisecond later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29999));
        assertNull(request(server, "82"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> request(server, "82") != null);
    }

    /**
     * Polls until the main looper holds a delayed task, meaning the body request timer was set by
     * the resume; without this wait the clock steps could run before that timer exists.
     */
    private void waitForBodyRequestScheduled() throws InterruptedException {
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }
}
