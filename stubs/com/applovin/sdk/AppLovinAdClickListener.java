// Stand-in for the AppLovin SDK, an outside ad service: told of a click on a shown ad.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
