/*
 * Builds the SDK's parts around one ActivityProvider and joins them. DeviceInfo feeds the API and
 * the adapter factory, the ActivityMonitor and the VastTagHandler share the API, and the VAST
 * cache and adapter events are forwarded to the API as reports. Two response handlers make each
 * server reply update state: the second creates and updates adapters on the main thread. The
 * session request is queued last, so the returned collection stays empty until its reply has been
 * handled and the main looper has run the posted task.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.api.handlers.VastTagHandler;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.location.LocationService;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.PersistentStorage;

/**
 * Starts the SDK from the app's Activity: builds its parts, joins them and opens the session.
 * The server's address ("host:port") is the app's manifest meta-data
 * com.peltabex.mediation.server.
 */
public final class Mediation {
    private static final String TAG = "Mediation";

    /**
     * Only static members; never instantiated.
     */
    private Mediation() {
    }

    /**
     * @return the ad adapters, which the server's replies fill, to show ads by zone.
     */
    @NonNull
    public static AdAdapterCollection start(@NonNull Activity activity) {
        // The same provider goes to DeviceInfo, the adapter factory, the ActivityMonitor and the
        // VastTagHandler, so an update from the monitor is seen by all of them.
        final ActivityProvider activityProvider = new ActivityProvider(activity);
        final DeviceInfo deviceInfo = new DeviceInfo(activity, new PersistentStorage(activity), activityProvider);
        // With a null address from serverAddress, the session start and every later action fail
        // inside API.post before any connection is opened.
        final API api = new API(serverAddress(activity), deviceInfo);
        final AdAdapterCollection adAdapterCollection = new AdAdapterCollection(
                new AdAdapterFactory(activityProvider, new InAppBillingConnection(), deviceInfo));
        // Shared by the adapter response handler's posts and the adapters' auto-init.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ActivityMonitor activityMonitor = new ActivityMonitor(activity, activityProvider, api, new LocationService(),
                adAdapterCollection, new AdBodyRequestManager(api, adAdapterCollection));

        // createInstance registers the singleton that VastCacheManager.getInstance returns later.
        // The listener only forwards to the API, which queues each report on its own thread, so
        // the callbacks may come from any thread.
        VastCacheManager vastCacheManager = VastCacheManager.createInstance(activity, new VastCacheManager.Listener() {
            @Override
            public void onVastContentExpired(int providerId, @Nullable String serveId, long timeExpired, long expiryTime) {
                api.reportContentExpired(providerId, serveId, timeExpired, expiryTime);
            }

            @Override
            public void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration, float downloadFileSize,
                                       int status, int httpStatusCode, @NonNull String host, @NonNull String path,
                                       @Nullable Integer campaignId, @Nullable String crid) {
                api.reportVastStatus(providerId, downloadTimestamp, downloadDuration, downloadFileSize, status, httpStatusCode,
                        host, path, campaignId, crid);
            }
        });
        // Initialised before startSession queues the first request.
        vastCacheManager.initialize();
        // Handlers run in the order they are added, so for each reply the VastTagHandler is called
        // before the adapter handler below.
        api.addResponseHandler(new VastTagHandler(activityProvider, vastCacheManager, api, activityMonitor));

        // Adapters are created and updated on the main thread, where the app uses them.
        api.addResponseHandler(new ResponseHandler() {
            // API.send discards this return value, so onPostHandle runs for every reply whatever
            // this returns.
            @Override
            public boolean handleResponse(@NonNull Response response) {
                return response.adAdapterConfigs != null || response.adAdapterParameters.length > 0;
            }

            @Override
            public void onPostHandle(@NonNull final Response response) {
                // onPostHandle runs on the API's background thread, so the adapter work is moved
                // to the main thread, and the reply is read there later.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Adapters are only rebuilt, with auto-init scheduled, when the reply
                        // carries configs. Parameters are applied on every reply, even when the
                        // array is empty.
                        if (response.adAdapterConfigs != null) {
                            adAdapterCollection.createAdAdapters(response.adAdapterConfigs);
                            adAdapterCollection.scheduleAdapterAutoInit(mainHandler);
                        }
                        adAdapterCollection.updateAdAdapterParameters(response.adAdapterParameters);
                    }
                });
            }
        });
        // Expiries are reported with no serve id; parameter updates need no report, so that
        // callback is empty.
        adAdapterCollection.setListener(new AdAdapter.Listener() {
            @Override
            public void onContentExpired(int adapterId, long timeExpired, long expiryTimeMs) {
                api.reportContentExpired(adapterId, null, timeExpired, expiryTimeMs);
            }

            @Override
            public void onAdInitFailed(AdapterInitError err) {
                api.reportAdapterInitFailed(err);
            }

            @Override
            public void onParametersUpdated(int adapterId, @Nullable String content, @Nullable Integer campaignId) {
            }
        });
        // With no listener, the reply only takes effect through the handlers above. The call just
        // queues the request and returns.
        api.startSession(null);
        return adAdapterCollection;
    }

    @Nullable
    private static String serverAddress(@NonNull Activity activity) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String address = metaData == null ? null : metaData.getString("com.peltabex.mediation.server");
            if (address != null) {
                return address;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls through to the warning and the null return below.
            FuseLog.e(TAG, "Could not read the app's meta-data", e);
        }
        FuseLog.public_w(TAG, "No server address: set the meta-data com.peltabex.mediation.server");
        return null;
    }
}
