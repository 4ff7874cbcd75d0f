// Stand-in for the AppLovin SDK, an outside ad service: the size of ad to load.
package com.applovin.sdk;

public enum AppLovinAdSize {
    INTERSTITIAL
}
