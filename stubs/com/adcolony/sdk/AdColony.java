// Stand-in for the AdColony SDK, an outside ad service: configure succeeds for a non-empty app id and
// zones and remembers the zones; requestInterstitial returns false before that, and on the main
// looper fills a configured zone and reports any other as not filled.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    private static Set<String> configuredZones;
    private static AdColonyRewardListener rewardListener;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (appId == null || appId.isEmpty() || zoneIds == null || zoneIds.length == 0) {
            return false;
        }
        configuredZones = new HashSet<>(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        if (configuredZones == null) {
            return false;
        }
        final boolean filled = configuredZones.contains(zoneId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
                }
            }
        });
        return true;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static String getSDKVersion() {
        return "3.3.0";
    }
}
