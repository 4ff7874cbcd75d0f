package com.peltabex.mediation.data;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * One ad network as the server configures it: which class to create, its timings and kind, and
 * the network's own keys.
 */
public class AdAdapterConfig {
    public int id;
    @NonNull
    public String className = "";
    /** Below zero: lazy init on first load; zero: at once; above zero: after this many ms. */
    public int initDelay = -1;
    public int mediaType;
    public int showAdTimeout;
    public int preloadAdTimeout;
    public int otherLoadingTimeout;
    public boolean isVideo;
    public boolean isRewarded;
    public boolean isVast;
    public boolean shouldValidateSchema;
    /** Download time limit of this provider's VAST videos, in ms; 30000 when the server gives none. */
    public int vastCacheTimeout = 30000;
    /** Largest VAST video of this provider, in decimal MB as text, for example "2.5". */
    public String maxVastFileSize;
    @NonNull
    private final HashMap<String, String> networkParams = new HashMap<>();

    @NonNull
    public HashMap<String, String> getNetworkParams() {
        return networkParams;
    }
}
