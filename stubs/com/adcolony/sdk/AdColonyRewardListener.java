// Stand-in for the AdColony SDK, an outside ad service: told of a reward.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
