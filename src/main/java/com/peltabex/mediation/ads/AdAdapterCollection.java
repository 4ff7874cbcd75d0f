/*
 * Holds the ad adapters by id, builds them from configs through a factory, and answers zone
 * queries by walking the zone's waterfall of provider ids in order. It makes itself each adapter's
 * listener and passes expiry, init-failure and parameter-update events on to its own listener. It
 * also schedules each adapter's network init on a Handler according to the init delay, and sends
 * server parameter batches to the matching adapters.
 */
package com.peltabex.mediation.ads;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdAdapterCollection implements AdAdapter.Listener {
    @NonNull
    private final AdAdapterFactory mAdAdapterFactory;
    /**
     * Keyed by adapter id; adding a second adapter with the same id replaces the first.
     */
    private final HashMap<Integer, AdAdapter> mAdAdapters;
    @Nullable
    AdAdapter.Listener mListener;
    @Nullable
    private AdAdapter.DebugListener debugListener = null;

    @SuppressLint("UseSparseArrays")
    public AdAdapterCollection(@NonNull AdAdapterFactory adapterFactory) {
        mAdAdapters = new HashMap<>();
        mAdAdapterFactory = adapterFactory;
    }

    public void setListener(AdAdapter.Listener listener) {
        mListener = listener;
    }

    @Nullable
    public AdAdapter get(int id) {
        return mAdAdapters.get(id);
    }

    public void setDebugListener(@Nullable AdAdapter.DebugListener listener) {
        this.debugListener = listener;
    }

    /**
     * Configs for which the factory returns null are skipped. The debug listener is attached only
     * here, so one set after this call reaches no adapter already created.
     */
    public void createAdAdapters(AdAdapterConfig[] adAdapterConfigs) {
        for (AdAdapterConfig config : adAdapterConfigs) {
            AdAdapter adapter = mAdAdapterFactory.createAdAdapter(config);
            if (adapter != null) {
                if (this.debugListener != null) {
                    adapter.setDebugListener(debugListener);
                }

                addAdAdapter(adapter);
            }
        }
    }

    /**
     * Any adapter already stored under the same id is replaced, and this collection becomes the
     * new adapter's listener.
     */
    public void addAdAdapter(@NonNull AdAdapter adapter) {
        adapter.setListener(this);
        mAdAdapters.put(adapter.getID(), adapter);
    }

    /**
     * Sorts adapters by init delay: negative waits for the first load, zero posts at once, and
     * positive posts after that many milliseconds. For example, delays of -1, 0 and 500 give lazy
     * 1, immediate 1 and delayed 1.
     */
    public void scheduleAdapterAutoInit(@NonNull Handler handler) {
        FuseLog.d(TAG, "Scheduling adapter auto inits");

        int lazyInitCount = 0;
        int immediateAutoInitCount = 0;
        int delayedAutoInitCount = 0;

        for (final AdAdapter adapter : mAdAdapters.values()) {
            int initDelay = adapter.getInitDelay();

            if (initDelay < 0) {
                lazyInitCount++;
                FuseLog.v(TAG, adapter.getName() + " - Lazy Init");
                continue;
            }

            // initNetwork returns without doing anything if the adapter is already initialised, so
            // a load that initialises first leaves this task with nothing to do.
            Runnable autoInitTask = new Runnable() {
                @Override
                public void run() {
                    adapter.initNetwork();
                }
            };

            if (initDelay == 0) {
                immediateAutoInitCount++;
                FuseLog.v(TAG, adapter.getName() + " - Immediate Init");
                handler.post(autoInitTask);
            } else {
                delayedAutoInitCount++;
                FuseLog.v(TAG, adapter.getName() + " - Delayed Auto Init: " + initDelay);
                handler.postDelayed(autoInitTask, initDelay);
            }
        }
        FuseLog.d(TAG, "Scheduling adapter auto init finished.  Lazy: " + lazyInitCount + ", immediate: " + immediateAutoInitCount + ", delayed: " + delayedAutoInitCount);
    }

    /**
     * Keeps waterfall order and skips ids with no adapter; availability is not checked here.
     */
    public AdAdapter[] getAdaptersForZone(AdZone zone) {
        int[] providerIds = zone.waterfall.getOrderedProviders();
        List<AdAdapter> orderedNetworks = new ArrayList<>();
        for (int id : providerIds) {
            AdAdapter adapter = this.get(id);
            if (adapter != null) {
                orderedNetworks.add(adapter);
            }
        }
        return orderedNetworks.toArray(new AdAdapter[orderedNetworks.size()]);
    }

    @Nullable
    public AdAdapter getTopAvailableAdapterForZone(AdZone zone) {
        // Stays null when no adapter in the waterfall reports an ad for the zone; otherwise the
        // first one that does is returned.
        AdAdapter topAdapter = null;
        int[] providerIds = zone.waterfall.getOrderedProviders();
        for (int id : providerIds) {
            AdAdapter adapter = this.get(id);
            if (adapter != null && adapter.isAdAvailable(zone)) {
                topAdapter = adapter;
                break;
            }
        }
        return topAdapter;
    }

    @NonNull
    public String getAvailableAdaptersStringForZone(AdZone zone) {
        int[] providerIds = zone.waterfall.getOrderedProviders();
        StringBuilder ids = new StringBuilder();
        for (int id : providerIds) {
            AdAdapter adapter = this.get(id);
            if (adapter != null && adapter.isAdAvailable(zone)) {
                ids.append(id).append(',');
            }
        }

        // strip trailing ","
        int length = ids.length();
        // For example, available ids 3 and 7 build "3,7," and return "3,7"; with no available ids
        // the result is an empty string.
        if (length == 0) {
            return "";
        } else {
            return ids.substring(0, length - 1);
        }
    }

    @NonNull
    public int[] getAdapterIdsRequiringContent() {
        ArrayList<Integer> adapterIds = new ArrayList<>();
        // The order follows HashMap iteration, not adapter id or waterfall order.
        for (AdAdapter adapter : mAdAdapters.values()) {
            if (adapter.mraidAdNeedsNewParameters()) {
                adapterIds.add(adapter.getID());
            }
        }
        int[] idArray = new int[adapterIds.size()];
        for (int i = 0; i < adapterIds.size(); i++) {
            idArray[i] = adapterIds.get(i);
        }
        return idArray;
    }

    public void updateAdAdapterParameters(AdAdapterParameters[] parametersArray) {
        for (AdAdapterParameters parameters : parametersArray) {
            AdAdapter adapter = this.get(parameters.id);
            // Entries whose id has no adapter are ignored.
            if (adapter != null) {
                adapter.updateParameters(parameters);
            }
        }
    }

    @NonNull
    public HashMap<Integer, AdAdapter> getAll() {
        // Returns the live map, so changes made by the caller affect this collection.
        return mAdAdapters;
    }

    // region AdAdapter.Listener
    public void onAdInitFailed(AdapterInitError err) {
        // Adapter events are passed on unchanged, and are dropped when no listener is set.
        if (mListener != null) {
            mListener.onAdInitFailed(err);
        }
    }

    public void onContentExpired(int id, long timeExpired, long expiryTimeMs) {
        if (mListener != null) {
            mListener.onContentExpired(id, timeExpired, expiryTimeMs);
        }
    }

    public void onParametersUpdated(int adapterId, @Nullable String serveId, @Nullable Integer campaignId) {
        if (mListener != null) {
            mListener.onParametersUpdated(adapterId, serveId, campaignId);
        }
    }

    // endregion

    private final static String TAG = "AdAdapterCollection";

    public static class UnavailableAdAdapterException extends Exception {
        @SuppressWarnings("WeakerAccess")
        public UnavailableAdAdapterException(String detailMessage) {
            super(detailMessage);
        }
    }
}
