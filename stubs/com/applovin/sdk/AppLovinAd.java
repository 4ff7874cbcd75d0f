// Stand-in for the AppLovin SDK, an outside ad service: one ad, a video ad or a static one.
package com.applovin.sdk;

public class AppLovinAd {
    private final boolean videoAd;

    public AppLovinAd(boolean videoAd) {
        this.videoAd = videoAd;
    }

    public boolean isVideoAd() {
        return videoAd;
    }
}
