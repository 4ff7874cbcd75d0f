// Stand-in for the AppLovin SDK, an outside ad service: the ad service; loadNextAd delivers a
// static ad to the load listener on the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.adReceived(new AppLovinAd(false));
            }
        });
    }
}
