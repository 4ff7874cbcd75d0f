package com.peltabex.mediation.data;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * The values that the server sends for one adapter's next ad, with its beacons and end card.
 */
public class AdAdapterParameters {
    public int id;
    @NonNull
    public final HashMap<String, String> values = new HashMap<>();
    @NonNull
    public final HashMap<String, String> beacons = new HashMap<>();
    @NonNull
    public final HashMap<String, String> endCard = new HashMap<>();
}
