/*
 * Supplies the helpers that the other tests import (startServer, waitFor and request) and tests
 * session start and the error paths of requests. startServer writes the replies JSON to a temp
 * file, starts a MediationServer on the port it returns, and writes that address into the app's
 * meta-data, so Mediation.start reaches the local server without being given an address. Requests
 * finish on other threads, so waitFor keeps idling the main looper and sleeping until a condition
 * holds, while request scans the server's recorded requests under the list's lock.
 */
package com.peltabex.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.server.MediationServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediationServer server;

    /** Starts the server stand-in with the given replies and points the app's setting at it. */
    static MediationServer startServer(Activity activity, File dir, String replies) throws Exception {
        File file = new File(dir, "replies.json");
        Files.write(file.toPath(), replies.getBytes(StandardCharsets.UTF_8));
        MediationServer server = new MediationServer(file, dir);
        int port = server.start();
        Bundle metaData = new Bundle();
        metaData.putString("com.peltabex.mediation.server", "127.0.0.1:" + port);
        // Robolectric's mutable package info is changed in place, so later reads of the
        // application info in the same test see this meta-data.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        return server;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a looper idle plus a 10 ms sleep set the five-second bound; the condition
        // is checked before each round, so a condition that already holds returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks again after the loop, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    static Map<String, String> request(MediationServer server, String action) {
        // Other threads may add to the list during the scan, so iteration holds the list's own
        // monitor; the first request with a matching action is returned, or null if none matches.
        synchronized (server.requests()) {
            for (Map<String, String> r : server.requests()) {
                if (action.equals(r.get("action"))) {
                    return r;
                }
            }
        }
        return null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sessionStartCreatesAdaptersFromTheReply() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Adapter 1 names an existing class with a 1000 ms initDelay and a campaign parameter;
        // adapter 2 names a missing class with no delay.
        server = startServer(activity, folder.getRoot(), "{\"0\": {"
                + "\"adAdapterConfigs\": ["
                + "{\"id\": 1, \"className\": \"com.fusepowered.ads.adapters.AppLovinAdAdapter\", \"initDelay\": 1000,"
                + " \"networkParams\": {\"applovin_sdk_key\": \"key\"}},"
                + "{\"id\": 2, \"className\": \"com.example.Missing\", \"initDelay\": 0}],"
                + "\"adAdapterParameters\": [{\"id\": 1, \"values\": {\"campaign_id\": \"77\"}}]}}");

        AdAdapterCollection collection = Mediation.start(activity);
        final List<String> initialized = new ArrayList<>();
        collection.setDebugListener(new AdAdapter.DebugListener() {
            @Override
            public void onAdapterWillInitialize(AdAdapter adapter) {
                initialized.add(adapter.getName());
            }
        });
        // Action 86 carries the missing class name, so waiting for it means the start reply has
        // been handled.
        waitFor(() -> request(server, "86") != null);

        Map<String, String> start = request(server, "0");
        assertEquals("/api", start.get("endpoint"));
        assertNotNull(start.get("device_id"));
        assertEquals(activity.getPackageName(), start.get("bundle"));
        assertEquals("com.example.Missing", request(server, "86").get("class_name"));
        assertEquals("2", request(server, "86").get("adapter_id"));
        // Both configs yield an entry, the one with the missing class included.
        assertEquals(2, collection.getAll().size());
        // The campaign_id string "77" from the parameters is read back as the integer 77.
        assertEquals(Integer.valueOf(77), collection.get(1).getCampaignId());
        // Only the zero-delay adapter has initialized so far; advancing 1000 ms brings the second
        // one, adapter 1.
        assertEquals(1, initialized.size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(collection.get(1).getName(), initialized.get(1));
    }

    @Test
    public void failedRequestsReachTheListenerWithTheirError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reply to action 24 is not JSON, and it comes back as BAD_DATA.
        server = startServer(activity, folder.getRoot(), "{\"24\": \"not json\"}");
        DeviceInfo deviceInfo = new DeviceInfo(activity, new PersistentStorage(activity), new ActivityProvider(activity));
        final List<FuseError> errors = new ArrayList<>();
        Action.ActionListener<Object> listener = new Action.ActionListener<Object>(this) {
            @Override
            public void onActionRequestCompleted(Object requester, Response response) {
            }

            @Override
            public void onActionRequestFailed(Object requester, FuseError error) {
                errors.add(error);
            }
        };
        // Three requests: a server whose reply can't be parsed, a port with nothing listening, and
        // no host at all; the last two both fail with NOT_CONNECTED.
        new API(server.baseUrl().substring("http://".length()).replace("/", ""), deviceInfo).suspendSession(listener);
        new API("127.0.0.1:1", deviceInfo).suspendSession(listener);
        new API(null, deviceInfo).suspendSession(listener);
        waitFor(() -> errors.size() == 3);
        // Callbacks can arrive in any order, so BAD_DATA is removed first and the rest compared.
        assertTrue(errors.remove(FuseError.BAD_DATA));
        assertEquals(Arrays.asList(FuseError.NOT_CONNECTED, FuseError.NOT_CONNECTED), errors);
    }
}
