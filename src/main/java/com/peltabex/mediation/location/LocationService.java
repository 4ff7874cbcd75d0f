package com.peltabex.mediation.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;

/**
 * Reads the device's last known location, without asking for a new fix.
 */
public class LocationService {
    private static final String TAG = "LocationService";

    /**
     * The most recent last known location of any provider, or null when there is none, the
     * activity is null, or the app may not read the location.
     */
    @Nullable
    public Location getRawLastKnownLocation(@Nullable Activity activity) {
        if (activity == null
                || (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        Location latest = null;
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        } catch (SecurityException e) {
            FuseLog.w(TAG, "Location not permitted", e);
        }
        return latest;
    }
}
