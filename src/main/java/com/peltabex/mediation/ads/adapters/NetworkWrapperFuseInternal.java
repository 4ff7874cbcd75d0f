package com.peltabex.mediation.ads.adapters;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * A network served by the mediation server itself, whose ad content arrives as parameters.
 */
public abstract class NetworkWrapperFuseInternal extends NetworkWrapper {
    /**
     * True while the network waits for VAST content from the server.
     */
    public abstract boolean getNeedsVastContent();

    /**
     * False when the parameters cannot make an ad, so the server is asked for new ones.
     */
    public abstract boolean verifyParameters(@NonNull HashMap<String, String> params);
}
