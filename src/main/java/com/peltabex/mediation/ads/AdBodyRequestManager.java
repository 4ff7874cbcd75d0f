package com.peltabex.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.peltabex.mediation.api.API;
import com.peltabex.mediation.util.StringUtil;

/**
 * Asks the server for new ad bodies for the adapters that need content. The reply's parameters
 * reach the adapters through the API's response handlers.
 */
public class AdBodyRequestManager {
    @NonNull
    private final API mApi;
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AdBodyRequestManager(@NonNull API api, @NonNull AdAdapterCollection adAdapterCollection) {
        mApi = api;
        mAdAdapterCollection = adAdapterCollection;
    }

    /**
     * Sends the request after delayMs, with the ids of the adapters then requiring content, or
     * "-1" when none does.
     */
    public void postRequest(int delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] ids = mAdAdapterCollection.getAdapterIdsRequiringContent();
                mApi.requestAdBody(ids.length == 0 ? "-1" : StringUtil.join(ids, ","), null);
            }
        }, delayMs);
    }
}
