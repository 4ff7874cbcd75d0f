/*
 * Watches the app's activity lifecycle to tell when the app has left the foreground and to end and
 * restart the server session around that. When the current activity pauses, ActivityTimer starts a
 * one-shot timer. If no resume cancels it within the timeout, it calls onProbablySuspended, which
 * marks the session Suspended and tells the API. The next resume then records a new session
 * timestamp and sends location and adapter ids to resumeSession. On success it schedules an ad
 * body request.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.location.LocationService;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks, ISessionTimestampProvider {
    private static final String TAG = "ActivityMonitor";

    /**
     * A watched activity must stay paused this long, 15 seconds, before the session counts as
     * suspended.
     */
    private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15000;

    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;
    @NonNull
    private final API mApi;
    @NonNull
    private final LocationService mLocationService;
    @NonNull
    private final ActivityTimer mTimer;
    private int mSuspendTimeout;

    /**
     * Set when the monitor is built and reset only on a resume out of Suspended.
     */
    private long mSessionTimestampMS = new Date().getTime();
    @NonNull
    private SessionStatus mSessionStatus = SessionStatus.Active;

    public ActivityMonitor(
            @NonNull Activity activity,
            @NonNull ActivityProvider activityProvider,
            @NonNull API api,
            @NonNull LocationService locationService,
            @NonNull AdAdapterCollection adAdapterCollection,
            @NonNull AdBodyRequestManager adBodyRequestManager) {
        this(activity, activityProvider, api, locationService, adAdapterCollection, adBodyRequestManager, new ActivityTimer());
    }

    /**
     * Takes the timer as an argument so it can be replaced; the public constructor passes a new
     * ActivityTimer.
     */
    ActivityMonitor(
            @NonNull Activity activity,
            @NonNull ActivityProvider activityProvider,
            @NonNull API api,
            @NonNull LocationService locationService,
            @NonNull AdAdapterCollection adAdapterCollection,
            @NonNull AdBodyRequestManager adBodyRequestManager,
            @NonNull ActivityTimer timer) {

        this.mApi = api;

        this.mActivityProvider = activityProvider;

        this.mTimer = timer;
        // The listener must be set before any pause starts the timer, because the timer task calls
        // it directly.
        this.mTimer.setListener(this);

        this.mLocationService = locationService;
        this.mAdAdapterCollection = adAdapterCollection;

        this.mAdBodyRequestManager = adBodyRequestManager;

        setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);
        // Registered last, so callbacks arrive only once every field and the timeout are in place.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    private void setSuspendTimeout(int timeoutMS) {
        mSuspendTimeout = timeoutMS;
        mTimer.setSuspendTimeout(mSuspendTimeout);
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public long getSessionTimestampMS() {
        return mSessionTimestampMS;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        FuseLog.i(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());

        // Cancelling first stops a pending timer, started when the previous activity paused, from
        // suspending the session after this resume.
        mTimer.cancelPauseTimer();
        mActivityProvider.set(activity);
        if (mSessionStatus == SessionStatus.Suspended) {
            mSessionTimestampMS = new Date().getTime();
            // Each of the three values below stays null when no last known location is returned.
            Location location = mLocationService.getRawLastKnownLocation(mActivityProvider.get());
            Double latitude = location != null ? location.getLatitude() : null;
            Double longitude = location != null ? location.getLongitude() : null;
            Double accuracy = location != null ? ((double) location.getAccuracy()) : null;

            int[] idsRequiringContent = mAdAdapterCollection.getAdapterIdsRequiringContent();
            // For example, ids {3, 7} are sent as "3,7", and an empty array is sent as "-1".
            String adapterIdsString = idsRequiringContent.length == 0 ? "-1" : StringUtil.join(idsRequiringContent, ",");
            mApi.resumeSession(latitude, longitude, accuracy, adapterIdsString, new Action.ActionListener<ActivityMonitor>(this) {
                @Override
                public void onActionRequestCompleted(ActivityMonitor requester, Response response) {
                    // Default delay in ms, used when the response gives none
                    int bodyRequestDelay = 30000;
                    // For example, an autoFetchAdsDelay of 5000 posts the request after 5000
                    // instead of 30000.
                    if (response.autoFetchAdsDelay != null) {
                        bodyRequestDelay = response.autoFetchAdsDelay.intValue();
                    }
                    mAdBodyRequestManager.postRequest(bodyRequestDelay);
                }

                @Override
                public void onActionRequestFailed(ActivityMonitor requester, @NonNull FuseError fuseError) {
                }
            });
        }
        // Only a resume from Suspended calls resumeSession; resumes from Active or
        // PossiblySuspended just cancel the timer and update the provider.
        mSessionStatus = SessionStatus.Active;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause of any activity other than the one last resumed is ignored.
        if (activity == mActivityProvider.get()) {
            mSessionStatus = SessionStatus.PossiblySuspended;
            // startPauseTimer does nothing if a timer is already running, so the earlier deadline
            // stands.
            mTimer.startPauseTimer();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Runs on the timer's thread. It is synchronized with onActivityResumed so the status check
     * and change cannot interleave with a resume.
     */
    public synchronized void onProbablySuspended() {
        // A resume that came in as the timer fired keeps the session active.
        if (mSessionStatus != SessionStatus.PossiblySuspended) {
            return;
        }
        mSessionStatus = SessionStatus.Suspended;
        // Reached only on the change into Suspended, so each suspension is reported once.
        mApi.suspendSession(null);
    }

    enum SessionStatus {
        Active,
        PossiblySuspended,
        Suspended
    }

    /**
     * Holds at most one java.util.Timer at a time, and that timer runs its task on its own
     * background thread.
     */
    public static class ActivityTimer {
        private ActivityMonitor listener;
        private Timer timer;
        private int suspendTimeout;

        public void cancelPauseTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }


        public void setListener(ActivityMonitor listener) {
            this.listener = listener;
        }

        public void setSuspendTimeout(int suspendTimeout) {
            this.suspendTimeout = suspendTimeout;
        }

        public void startPauseTimer() {
            if (timer == null) {
                final Timer pauseTimer = new Timer();
                // The task cancels the local pauseTimer rather than the field, so it stops its own
                // timer even after the field is cleared or replaced.
                timer = pauseTimer;
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                listener.onProbablySuspended();
                                // Ends the timer's thread; the next resume drops this timer.
                                pauseTimer.cancel();
                            }
                        },
                        suspendTimeout);
            }
        }
    }
}
