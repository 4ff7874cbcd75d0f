// Stand-in for the AdColony SDK, an outside ad service: the reward of a watched rewarded ad.
package com.adcolony.sdk;

public class AdColonyReward {
    AdColonyReward() {
    }
}
