// Stand-in for the AppLovin SDK, an outside ad service: told of a load's ad or error code.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
