// Stand-in for the AppLovin SDK, an outside ad service: reads the app's SDK settings.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static AppLovinSdkSettings retrieveUserSettings(Context context) {
        return new AppLovinSdkSettings();
    }
}
