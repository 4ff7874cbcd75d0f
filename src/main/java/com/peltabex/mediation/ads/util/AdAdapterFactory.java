/*
 * Builds AdAdapter instances from configuration by loading the configured network wrapper class
 * through reflection. If the wrapper supports localized prices, it gets the billing connection. It
 * is then wrapped with the activity provider and a fresh expiry timer, and told whether the device
 * is a tablet. Any failure along the way gives an adapter backed by UnknownNetwork, which carries
 * the failure as an AdapterInitError.
 */
package com.peltabex.mediation.ads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.adapters.LocalizedPrice;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.UnknownNetwork;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;

public class AdAdapterFactory {
    private static final String TAG = AdAdapterFactory.class.getSimpleName();

    private final ActivityProvider mActivityProvider;
    private final InAppBillingConnection mInAppBillingConnection;
    private final DeviceInfo mDeviceInfo;

    public AdAdapterFactory(@NonNull ActivityProvider activityProvider, @NonNull InAppBillingConnection inAppBillingConnection, @NonNull DeviceInfo deviceInfo) {
        mActivityProvider = activityProvider;
        mInAppBillingConnection = inAppBillingConnection;
        mDeviceInfo = deviceInfo;
    }

    @Nullable
    public AdAdapter createAdAdapter(@NonNull AdAdapterConfig adConfig) {
        AdAdapter expiringAdAdapter;
        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            Class<?> clazz;
            try {
                // Passing true initialises the class, so errors from its static initialisers
                // surface here and reach the outer Throwable handler.
                clazz = Class.forName(adConfig.className, true, classLoader);
            } catch (ClassNotFoundException e) {
                // Names under com.fusepowered are retried under com.peltabex.mediation, so
                // "com.fusepowered.X" becomes "com.peltabex.mediation.X". If this also fails, the
                // outer catch handles it.
                clazz = Class.forName(adConfig.className.replace("com.fusepowered", "com.peltabex.mediation"), true, classLoader);
            }
            // Needs an accessible no-argument constructor; a class that is not a NetworkWrapper
            // fails the cast and falls into the catch below.
            final NetworkWrapper wrapper = (NetworkWrapper) clazz.newInstance();
            if (wrapper instanceof LocalizedPrice) {
                ((LocalizedPrice) wrapper).injectIAPBillingConnection(mInAppBillingConnection);
            }
            expiringAdAdapter = new AdAdapter(adConfig, wrapper, mActivityProvider, new AdAdapter.ExpiryTimer());
            expiringAdAdapter.setIsTablet(mDeviceInfo.isTablet);
            FuseLog.d(TAG, "Created adapter " + expiringAdAdapter.getID() + " : " + clazz.getSimpleName());
        } catch (Throwable t) {
            FuseLog.e(TAG, "Could not create ad adapter: " + adConfig.className);
            expiringAdAdapter = new AdAdapter(adConfig, new UnknownNetwork(new AdapterInitError(adConfig.className, adConfig.id, null, null, t)), mActivityProvider, new AdAdapter.ExpiryTimer());
        }
        return expiringAdAdapter;
    }
}
