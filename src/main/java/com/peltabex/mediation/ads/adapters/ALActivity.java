/*
 * Looks up its adapter by the integer instance ID carried in the launching Intent, takes that
 * adapter's loaded ad, and shows it on the first onResume. It picks the rewarded or plain
 * interstitial path from the adapter's isRewarded flag and the ad's type. The activity registers
 * itself as every SDK listener, and each callback goes to the same adapter, so the adapter's state
 * follows the ad as it is shown. The window is transparent so only the ad's own UI is visible. The
 * activity finishes when the ad is hidden, or in onCreate when no adapter or no ready ad is found.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.peltabex.mediation.log.FuseLog;

import java.util.Map;

/**
 * The proxy activity between FuseSDK and the AppLovin SDK. It displays the ad loaded by
 * AppLovinAdAdapter and passes every AppLovin event back to that adapter.
 */
public class ALActivity extends Activity implements AppLovinAdClickListener, AppLovinAdDisplayListener,
        AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {

    private static final String TAG = "ALActivity";
    private String placementId;
    /**
     * Makes sure the ad is shown only once, even if the activity is paused and resumed again.
     */
    private boolean hasDisplayedAd;
    private Handler handler;
    private AppLovinAdAdapter provider;
    /**
     * Result of the adapter's getAd(): an AppLovinIncentivizedInterstitial for rewarded adapters,
     * otherwise an AppLovinAd, or null.
     */
    private Object genericAd;

    /**
     * Reads the package's signing certificates and checks each one's hex character form against a
     * fixed hex fragment. If any signature does not contain it, the process is killed at once.
     * Errors while reading package info are printed and ignored, and the activity carries on.
     */
    private void verifySignature() {
        String sig = "3082035130820239a003020102020445e69799300d06092a864886f70d0101";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = pInfo.signatures;
            for (Signature s : signs) {
                String s_raw = s.toCharsString();
                // Only a substring match is needed, and the loop stops at the first signature
                // without the fragment, so with several signatures every one of them must contain
                // it.
                if (!s_raw.contains(sig)) {
                    Process.killProcess(Process.myPid());
                    return;
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        provider.adClicked(ad);
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        provider.adDisplayed(ad);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        // The adapter is told first, so it clears its ad and reports the close before the activity
        // ends; the isFinishing check avoids finishing twice.
        provider.adHidden(ad);
        if (!isFinishing()) {
            finish();
        }
    }

    public void displayAd() {
        // The type checks decide the path. A rewarded adapter holding an incentivized interstitial
        // uses its show overloads, with this activity as the reward, playback, display and click
        // listener. A plain AppLovinAd is rendered through a dialog built on the adapter's SDK
        // instance. If genericAd matches neither type, nothing is shown.
        if (provider.isRewarded && genericAd instanceof AppLovinIncentivizedInterstitial) {
            AppLovinIncentivizedInterstitial ad = (AppLovinIncentivizedInterstitial) genericAd;
            // A placement is passed only when the Intent carried one; a null placement uses the
            // overload without it.
            if (placementId != null) {
                ad.show(this, placementId, this, this, this, this);
            } else {
                ad.show(this, this, this, this, this);
            }

        } else if (genericAd instanceof AppLovinAd) {
            AppLovinAd ad = (AppLovinAd) genericAd;
            // The dialog gets click, display and playback listeners but no reward listener, so
            // reward callbacks come only through the incentivized path.
            AppLovinInterstitialAdDialog inter = AppLovinInterstitialAd.create(provider.appLovin, this);
            inter.setAdClickListener(this);
            inter.setAdDisplayListener(this);
            inter.setAdVideoPlaybackListener(this);
            if (placementId != null) {
                inter.showAndRender(ad, placementId);
            } else {
                inter.showAndRender(ad);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Intent intent = getIntent();
        // A missing extra gives -1, and the lookup below then finds no adapter unless one is
        // stored under -1.
        int instanceID = intent.getIntExtra(AppLovinAdAdapter.INSTANCE_ID, -1);
        placementId = intent.getStringExtra(AppLovinAdAdapter.PLACEMENT_ID);

        provider = AppLovinAdAdapter.getInstance(instanceID);
        if (provider == null) {
            FuseLog.e(TAG, "AppLovin ad provider instance not available, aborting");
            finish();
        } else {
            genericAd = provider.getAd();
            // Aborts when there is no ad, or when a rewarded ad exists but the SDK says it is not
            // ready. A non-null plain AppLovinAd is taken as ready.
            if (genericAd == null || provider.isRewarded && genericAd instanceof AppLovinIncentivizedInterstitial && !((AppLovinIncentivizedInterstitial) genericAd).isAdReadyToDisplay()) {
                FuseLog.e(TAG, "Ad not available, aborting");
                finish();
            }
        }

        // Runs on every create, including the abort paths above, because finish() does not end
        // onCreate.
        verifySignature();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasDisplayedAd) {
            displayAd();
            hasDisplayedAd = true;
        }
    }

    /**
     * Reward and playback callbacks are passed on unchanged; the adapter decides what each one
     * means.
     */
    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        provider.userDeclinedToViewAd(appLovinAd);
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        provider.userOverQuota(appLovinAd, map);
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        provider.userRewardRejected(appLovinAd, map);
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        provider.userRewardVerified(appLovinAd, map);
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int responseCode) {
        provider.validationRequestFailed(appLovinAd, responseCode);
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        provider.videoPlaybackBegan(appLovinAd);
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {

        provider.videoPlaybackEnded(appLovinAd, percentViewed, fullyWatched);
    }
}
