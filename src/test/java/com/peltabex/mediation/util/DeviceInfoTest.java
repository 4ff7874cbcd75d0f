/*
 * Checks what DeviceInfo reports under Robolectric: tablet or phone, screen scale and window size,
 * the device identifier and how it is kept, and the connection type taken from a shadowed
 * ConnectivityManager. It also checks locale, user agent and the usessl meta-data flag. A fresh
 * DeviceInfo is built after each setting, except for network changes, which the same instance
 * reads again on each call.
 */
package com.peltabex.mediation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.peltabex.mediation.ActivityProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private DeviceInfo deviceInfo() {
        return new DeviceInfo(activity, new PersistentStorage(activity), new ActivityProvider(activity));
    }

    /**
     * Installs a connected active network with the given type and subtype, replacing any earlier
     * one.
     */
    private void setActiveNetwork(int type, int subType) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * 1024x768 dp at mdpi gives scale 1.0, a width of 1024 px and a tablet.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void describesTheDevice() {
        // The identifier is the name-based UUID of the ANDROID_ID bytes.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0);
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.peltabex.mediation.usessl", true);
        // With this meta-data flag, useSSL is true; without it, as in the next test, useSSL is
        // false.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        DeviceInfo info = deviceInfo();

        assertTrue(info.isTablet);
        assertEquals(1.0, info.getScreenScale(), 0);
        assertEquals(1024, info.getVisibleWindowSize().width);
        assertEquals(activity.getPackageName(), info.getApplicationBundleName());
        String id = info.getDeviceIdentifier();
        assertEquals(UUID.nameUUIDFromBytes("abc".getBytes()).toString(), id);
        // A new DeviceInfo made after the id changes still returns the first identifier, so the
        // identifier is kept rather than derived again.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        assertEquals(id, deviceInfo().getDeviceIdentifier());
        assertEquals(DeviceInfo.ConnectionType.WIFI, info.getConnectionType());
        assertTrue(info.isConnectedToWifi());
        // Robolectric's default locale gives en-US and US.
        assertEquals("en-US", info.getLocaleLanguage());
        assertEquals("US", info.getLocaleCountry());
        assertNotNull(info.getUserAgent());
        assertTrue(info.useSSL());
    }

    @Test
    public void phoneWithTheFixedAndroidIdGetsARandomIdentifierAndCellConnections() {
        // For this ANDROID_ID value, the identifier is not the UUID of its bytes.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        DeviceInfo info = deviceInfo();

        // The default qualifiers give a phone-sized screen.
        assertFalse(info.isTablet);
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes()).toString(), info.getDeviceIdentifier());
        assertFalse(info.useSSL());
        // On a mobile network the subtype decides the generation: LTE maps to 4G, EDGE to 2G.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(DeviceInfo.ConnectionType.CELLULAR_4G, info.getConnectionType());
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(DeviceInfo.ConnectionType.CELLULAR_2G, info.getConnectionType());
        // With no active network, the type is UNKNOWN and there is no internet connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(DeviceInfo.ConnectionType.UNKNOWN, info.getConnectionType());
        assertFalse(info.isConnectedToInternet());
    }
}
