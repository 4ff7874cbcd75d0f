package com.peltabex.mediation.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.log.FuseLog;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {

    private final static String TAG = "DeviceInfo";
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final Context mContext;
    @NonNull
    private final PersistentStorage mPersistentStorage;
    @NonNull
    private final String mAppName;
    private final double mScreenScale;
    @Nullable
    private final Integer mScreenDensity;
    @NonNull
    private final Rect mWindowRect;
    private final String mAndroidId;
    @Nullable
    private String macAddress;
    public final boolean isTablet;

    /**
     * Uses the xdpi and ydpi provided by {@link android.util.DisplayMetrics} to determine if the
     * phone is a tablet.
     *
     * @param activity        The activity to obtain the context frame and display metrics.
     * @param persistentStorage Used to retrieve a previously generated device id.
     * @param activityProvider The provider of a foreground Activity.
     */
    public DeviceInfo(@NonNull final Activity activity,
                      @NonNull final PersistentStorage persistentStorage,
                      @NonNull final ActivityProvider activityProvider) {
        // Only the application context is kept in a field, and the Activity is used only within
        // the constructor.
        mContext = activity.getApplicationContext();
        mPersistentStorage = persistentStorage;
        mActivityProvider = activityProvider;

        final android.graphics.Rect windowVisibleDisplayFrame = new android.graphics.Rect();
        activity.getWindow()
                .getDecorView()
                .getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Diagonal size in inches from pixels over dots per inch on each axis. For example,
        // 1080x1920 at 400 dpi gives sqrt(2.7² + 4.8²) ≈ 5.51, so it is not a tablet, while
        // 1600x2560 at 300 dpi gives about 10.06, so it is.
        final double widthInchesSquared = Math.pow(width / metrics.xdpi, 2);
        final double heightInchesSquared = Math.pow(height / metrics.ydpi, 2);
        final double diagonalInches = Math.sqrt(widthInchesSquared + heightInchesSquared);
        isTablet = diagonalInches >= 6.5;

        // The height and width are the full display metrics, but top and bottom come from the
        // visible window frame. The argument order must match the Rect constructor (height, width,
        // top, bottom).
        mWindowRect = new Rect(height, width, windowVisibleDisplayFrame.top,
                windowVisibleDisplayFrame.bottom);
        mScreenScale = metrics.density;
        // Configuration.densityDpi is read only on API 17 and above. Below that the density stays
        // null, which is why getScreenDensity is @Nullable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            mScreenDensity = mContext.getResources().getConfiguration().densityDpi;
        }else{
            mScreenDensity = null;
        }
        final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        String appLabel = mContext.getPackageManager().getApplicationLabel(applicationInfo).toString();
        // An empty label falls back to the label resource id from the application info.
        mAppName = StringUtil.isNullOrEmpty(appLabel) ? mContext.getString(applicationInfo.labelRes) : appLabel;
        // Read once here. getDeviceIdentifier reads the setting again rather than using this
        // field.
        mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
            // If getMacAddress returns null, equals throws here, and the catch below leaves
            // macAddress null. This one fixed value is also stored as null.
            if (macAddress.equals("02:00:00:00:00:00")) {
                macAddress = null;
            }
        } catch (Exception e) {
            // MAC address unavailable; leave it unset.
        }

    }

    public String getAndroidID() {
        return mAndroidId;
    }

    /**
     * @return The application's name as defined in the configuration.
     */
    @NonNull
    public String getAppName() {
        return mAppName;
    }

    public String getApplicationBundleName() {
        return mContext.getApplicationContext().getPackageName();
    }

    /**
     * @return The name of the cellular network carrier.
     */
    @NonNull
    public String getCarrierName() {

        final String carrierName;

        try {
            final TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives an empty string, and any exception also returns an
            // empty string.
            carrierName = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";

        } catch (Exception e) {
            FuseLog.w(TAG, "Could not get carrier name", e);
            return "";
        }

        return carrierName;
    }

    /**
     * @return If there is an active data or wifi connection, will retrieve the connection type.
     */
    public ConnectionType getConnectionType() {

        try {

            final ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

            // UNKNOWN is returned for no network, for an unmapped network type, and for a
            // permission failure, so callers cannot tell these apart.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                return ConnectionType.UNKNOWN;
            }

            switch (activeNetwork.getType()) {

                case ConnectivityManager.TYPE_MOBILE:

                    // Mobile subtypes are grouped by generation. IWLAN is counted as 4G, and any
                    // subtype not listed becomes CELLULAR_UNKNOWN.
                    switch (activeNetwork.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                        case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                        case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                        case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                        case TelephonyManager.NETWORK_TYPE_IDEN: // ~25 kbps
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return ConnectionType.CELLULAR_2G;

                        case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                        case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                        case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                        case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA: // ~ 1-2 Mbps
                            return ConnectionType.CELLULAR_3G;

                        case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            return ConnectionType.CELLULAR_4G;

                        default:
                            return ConnectionType.CELLULAR_UNKNOWN;
                    }
                case ConnectivityManager.TYPE_WIFI:

                    return ConnectionType.WIFI;

                case ConnectivityManager.TYPE_ETHERNET:

                    return ConnectionType.ETHERNET;

                default:

                    return ConnectionType.UNKNOWN;
            }
        } catch (SecurityException e) {

            FuseLog.w(TAG, "Could not determine connection type", e);
            return ConnectionType.UNKNOWN;
        }
    }

    /**
     * Retrieve hardware device name (such as from /proc/cpuinfo).
     *
     * @return The same value as {@link android.os.Build#HARDWARE}.
     */
    public String getDeviceHardwareName() {

        return Build.HARDWARE;
    }

    /**
     * Retrieve a unique device identifier.
     *
     * If a value was previously generated then that value will be used, otherwise, a new identifier
     * will be generated. The identifier will be generated in the following order, whichever returns
     * first:
     *
     * <ul>
     * <li>Android ID (generated by the device and remains until factory reset)</li>
     * <li>Random UUID</li>
     * </ul>
     *
     * @return A device scoped identifier.
     */
    public String getDeviceIdentifier() {

        String deviceIdentifier = mPersistentStorage.getValue("deviceID");

        if (deviceIdentifier != null) {

            FuseLog.v(TAG, "Using cached device identifier: " + deviceIdentifier);

        } else {

            final String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // A null Android ID or this one fixed value is not used. Either case falls through to
            // a random UUID.
            if (androidId != null && !androidId.equals("9774d56d682e549c")) {

                try {

                    // A name-based UUID depends only on the Android ID bytes, so the same Android
                    // ID always yields the same identifier, even if storage is cleared.
                    deviceIdentifier = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();

                    FuseLog.i(TAG, "Using UUID from Android ID: " + androidId + " -> " + deviceIdentifier);

                } catch (UnsupportedEncodingException e) {

                    // Don't do anything
                }
            }

            if (deviceIdentifier == null) {

                deviceIdentifier = UUID.randomUUID().toString();

                FuseLog.i(TAG, "Using generated UUID: " + deviceIdentifier);
            }

            // Do not generate a new ID next time

            mPersistentStorage.setValue("deviceID", deviceIdentifier);
        }

        return deviceIdentifier;
    }

    /**
     * Retrieve the end-user visible device model.
     *
     * @return The same value as {@link android.os.Build#MODEL}.
     */
    public String getDeviceModel() {

        return Build.MODEL;
    }

    /**
     * Retrieve the build's user name.
     *
     * @return The same value as {@link android.os.Build#USER}.
     */
    public String getDeviceName() {

        return Build.USER;
    }

    /**
     * Retrieve the Android SDK compliance level.
     *
     * @return The same value as {@link android.os.Build.VERSION#SDK_INT}.
     */
    public String getDeviceSDKLevel() {

        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Get the game's version. This is retrieved from the application's package info.
     *
     * @return The game version.
     */
    public String getGameVersion() {

        final String version;

        try {

            version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

            FuseLog.e(TAG, "Could not retrieve game version from the manifest", e);

            // A failed package lookup reports "unknown" instead of throwing.
            return "unknown";
        }

        return version;
    }

    /**
     * @return The ISO country code for the local device.
     */
    public String getLocaleCountry() {

        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * On API Level 21 and above the language tag is used; below that it is built from the locale
     * name, keeping at most the language and country parts.
     *
     * @return The language code for the local device, for example en-US.
     */
    public String getLocaleLanguage() {

        final Locale locale = mContext.getResources().getConfiguration().locale;
        final String language;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            language = locale.toLanguageTag();
        } else{
            // Before API 21, the locale name is cut at its second underscore and underscores
            // become hyphens. For example, "en_US_POSIX" becomes "en-US", "en_US" becomes "en-US",
            // and "en" stays "en".
            String localeName = locale.toString();
            int i = localeName.indexOf('_');
            if (i > 0) {
                int j = localeName.indexOf('_', i+1);
                if (j > 0) {
                    localeName = localeName.substring(0, j);
                    language = localeName.replace('_','-');
                } else{
                    language = localeName.replace('_','-');
                }
            }else{
                language = localeName.replace('_','-');

            }
	}


        return language;
    }

    @Nullable
    public String getMacAddress(){
        return macAddress;
    }

    /**
     * Retrieve the screen density. A single density type will apply across a class of devices all
     * using the same physical display.
     *
     * @return The same value as {@link DisplayMetrics#densityDpi}.
     */
    @Nullable
    public Integer getScreenDensity() {

        return mScreenDensity;
    }

    /**
     * The logical density of the display. This is a scaling factor for the Density Independent
     * Pixel unit, where one DIP is one pixel on an approximately 160dpi screen (for example a 240x320,
     * 1.5"x2" screen), providing the baseline of the system's display. Thus on a 160dpi screen this
     * density value will be 1; on a 120 dpi screen it would be .75; etc.
     *
     * @return The same value as {@link DisplayMetrics#density}.
     */
    public double getScreenScale() {

        return mScreenScale;
    }

    /**
     * Get user agent. This method does not throw an unchecked exception.
     *
     * @return User agent string, or null if it could not be determined
     */
    public String getUserAgent() {

        String userAgent = null;

        // WebSettings.getDefaultUserAgent exists only on API 17 and above. On older levels, or
        // when it throws or returns null, a WebView is constructed instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                userAgent = WebSettings.getDefaultUserAgent(mContext);
            } catch (final Exception ignored) {
                FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
            }
        }
        if (userAgent == null) {
            try {
                // Any exception here is caught, and the method then returns null.
                userAgent = new WebView(mContext).getSettings().getUserAgentString();
            } catch (final Exception ignored) {
                FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
            }
        }

        return userAgent;
    }

    /**
     * @return The location of the visible rectangle on the screen.
     */
    public Rect getVisibleWindowSize() {

        return mWindowRect;
    }

    /**
     * @return If the device is connected to the Internet.
     */
    public boolean isConnectedToInternet() {

        try {

            NetworkInfo activeNetworkInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // A network that exists but is not connected counts as offline.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();

        } catch (SecurityException e) {

            FuseLog.w(TAG, "Could not determine if connected to internet", e);

            return false;
        }
    }

    /**
     * @return If the device is connected to a wifi network.
     */
    public boolean isConnectedToWifi() {

        // This is true only when getConnectionType maps the active connected network to WIFI.
        return getConnectionType() == ConnectionType.WIFI;
    }

    public boolean useSSL() {
        final PackageManager packageManager = mContext.getPackageManager();
        boolean secure = false;
        try {
            Bundle bundle = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // SSL is on only when the manifest meta-data holds this key as true. Missing meta-data
            // or a failed package lookup leaves it false.
            secure = (bundle != null && bundle.getBoolean("com.peltabex.mediation.usessl", false));
            if (secure) Log.i("FuseSDK", "SSL has been enabled");

        } catch (PackageManager.NameNotFoundException e) {
            FuseLog.e(TAG, "Could not get package info for expected package name", e);
        }
        return secure;
    }

    /**
     * Simple definition of all possible connection types with a self contained conversion method for
     * JSON.
     */
    public enum ConnectionType {

        /**
         * These numbers are the form written by toJSONString and read by fromValue. Renumbering
         * changes what earlier values decode to.
         */
        UNKNOWN(0), ETHERNET(1), WIFI(2), CELLULAR_UNKNOWN(3), CELLULAR_2G(4), CELLULAR_3G(5), CELLULAR_4G(6);
        /**
         * values() returns a new array on each call, so it is cached once for fromValue's loop.
         */
        private static final ConnectionType[] values = values();
        private int value;

        ConnectionType(final int value) {

            this.value = value;
        }

        /**
         * Any number with no matching constant maps to UNKNOWN rather than throwing.
         */
        public static ConnectionType fromValue(final int value) {

            for (final ConnectionType connectionType : values) {
                if (connectionType.value == value) {

                    return connectionType;
                }
            }

            return UNKNOWN;
        }

        public String toJSONString() {

            // super.toString() gives the constant name, so WIFI becomes { "ConnectionType" : {
            // "WIFI" : 2} }. Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "{ \"ConnectionType\" : { \"%s\" : %d} }", super.toString(), value);
        }

        public int value() {

            return value;
        }
    }

    /**
     * A simple data type for storing rectangle coordinate information.
     */
    public static class Rect {
        public final int height;
        public final int width;
        public final int top;
        public final int bottom;

        public Rect(final int height, final int width, final int top, final int bottom) {

            super();

            this.height = height;
            this.width = width;
            this.top = top;
            this.bottom = bottom;
        }
    }


}
