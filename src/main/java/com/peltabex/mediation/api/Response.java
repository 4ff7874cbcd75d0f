/*
 * Turns one server reply, a JSON object, into public final fields in a single constructor pass.
 * Scalars and nested objects are read only when their key is present. Arrays are fetched with
 * optJSONArray, so a missing or non-array value leaves the field null, or an empty array for
 * adAdapterParameters. The helpers build each config from a fresh instance and overwrite only the
 * keys given, and readStrings copies string maps into maps the target object already holds. A
 * required key that is missing or of the wrong type throws JSONException out of the constructor,
 * so no Response is returned.
 */
package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A server reply, read from its JSON. Parts the reply leaves out stay null, except
 * adAdapterParameters, which is then empty.
 */
public class Response {
    /** Delay in ms before the ad body request that follows a resumed session. */
    @Nullable
    public final Long autoFetchAdsDelay;
    @Nullable
    public final VastCacheConfig vastCacheConfig;
    @Nullable
    public final int[] vastPriorityList;
    @Nullable
    public final AdAdapterConfig[] adAdapterConfigs;
    @NonNull
    public final AdAdapterParameters[] adAdapterParameters;

    public Response(@NonNull JSONObject json) throws JSONException {
        autoFetchAdsDelay = json.has("autoFetchAdsDelay") ? json.getLong("autoFetchAdsDelay") : null;
        vastCacheConfig = json.has("vastCacheConfig") ? readVastCacheConfig(json.getJSONObject("vastCacheConfig")) : null;
        // optJSONArray gives null both for a missing key and for a value that is not an array.
        JSONArray priorities = json.optJSONArray("vastPriorityList");
        if (priorities != null) {
            vastPriorityList = new int[priorities.length()];
            for (int i = 0; i < vastPriorityList.length; i++) {
                // getInt throws on an element it cannot turn into an int, failing the whole reply.
                vastPriorityList[i] = priorities.getInt(i);
            }
        } else {
            vastPriorityList = null;
        }
        JSONArray configs = json.optJSONArray("adAdapterConfigs");
        if (configs != null) {
            adAdapterConfigs = new AdAdapterConfig[configs.length()];
            for (int i = 0; i < adAdapterConfigs.length; i++) {
                adAdapterConfigs[i] = readAdAdapterConfig(configs.getJSONObject(i));
            }
        } else {
            adAdapterConfigs = null;
        }
        JSONArray parameters = json.optJSONArray("adAdapterParameters");
        // With no array the length is 0, so the loop below never dereferences the null parameters.
        adAdapterParameters = new AdAdapterParameters[parameters == null ? 0 : parameters.length()];
        for (int i = 0; i < adAdapterParameters.length; i++) {
            JSONObject p = parameters.getJSONObject(i);
            AdAdapterParameters ap = new AdAdapterParameters();
            // id is required, while the three maps below are optional.
            ap.id = p.getInt("id");
            // A missing or non-object entry makes readStrings a no-op and leaves the map as the
            // new object holds it.
            readStrings(p.optJSONObject("values"), ap.values);
            readStrings(p.optJSONObject("beacons"), ap.beacons);
            readStrings(p.optJSONObject("endCard"), ap.endCard);
            adAdapterParameters[i] = ap;
        }
    }

    private static VastCacheConfig readVastCacheConfig(JSONObject json) {
        VastCacheConfig config = new VastCacheConfig();
        // The current field value is the fallback, so a reply without "ttl", for instance, keeps
        // VastCacheConfig's own default.
        config.cacheSizeBytes = json.optLong("cacheSizeBytes", config.cacheSizeBytes);
        config.ttl = json.optLong("ttl", config.ttl);
        config.numCacheOnWifi = json.optInt("numCacheOnWifi", config.numCacheOnWifi);
        config.numCacheOnCell = json.optInt("numCacheOnCell", config.numCacheOnCell);
        config.highDiskPressureThreshold = (float) json.optDouble("highDiskPressureThreshold", config.highDiskPressureThreshold);
        return config;
    }

    private static AdAdapterConfig readAdAdapterConfig(JSONObject json) throws JSONException {
        AdAdapterConfig config = new AdAdapterConfig();
        config.id = json.getInt("id");
        config.className = json.getString("className");
        // Only initDelay and vastCacheTimeout fall back to the object's defaults; the other ints
        // become 0 and the booleans false when absent.
        config.initDelay = json.optInt("initDelay", config.initDelay);
        config.mediaType = json.optInt("mediaType");
        config.showAdTimeout = json.optInt("showAdTimeout");
        config.preloadAdTimeout = json.optInt("preloadAdTimeout");
        config.otherLoadingTimeout = json.optInt("otherLoadingTimeout");
        config.isVideo = json.optBoolean("isVideo");
        config.isRewarded = json.optBoolean("isRewarded");
        config.isVast = json.optBoolean("isVast");
        config.shouldValidateSchema = json.optBoolean("shouldValidateSchema");
        config.vastCacheTimeout = json.optInt("vastCacheTimeout", config.vastCacheTimeout);
        // Null rather than an empty string when the key is absent.
        config.maxVastFileSize = json.optString("maxVastFileSize", null);
        readStrings(json.optJSONObject("networkParams"), config.getNetworkParams());
        return config;
    }

    /**
     * Keys already in the map are overwritten by the reply's values for the same key.
     */
    private static void readStrings(@Nullable JSONObject json, HashMap<String, String> into) throws JSONException {
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                into.put(key, json.getString(key));
            }
        }
    }
}
