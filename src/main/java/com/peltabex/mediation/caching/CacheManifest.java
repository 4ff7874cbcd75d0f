/*
 * Holds the cached assets keyed by hash in insertion order, plus a counter that hands out asset
 * ids. load replaces the whole content from a JSON file and falls back to an empty manifest when
 * the file is missing or any part of it fails to parse. save writes the counter and every asset
 * field, so a reload restores the same ids, order and state. The accessors take no lock;
 * CacheManager calls them while holding its own.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The list of cached assets, keyed by hash. CacheManager reads it from and writes it to a JSON
 * file in the cache folder, so the cache is known again after a restart.
 */
public class CacheManifest {
    private static final String TAG = "VastCache - Manifest";

    /**
     * Insertion order is what save writes and load re-creates, and re-putting an existing hash
     * keeps its original position.
     */
    private final LinkedHashMap<String, Asset> mAssets = new LinkedHashMap<>();
    private int mNextId = 1;

    @Nullable
    Asset get(@NonNull String hash) {
        return mAssets.get(hash);
    }

    void put(@NonNull Asset asset) {
        mAssets.put(asset.hash, asset);
    }

    @Nullable
    Asset remove(@NonNull String hash) {
        return mAssets.remove(hash);
    }

    @NonNull
    Collection<Asset> assets() {
        // A live view, not a copy: removing entries while iterating it fails, which is why
        // CacheManager's startup copies it first.
        return mAssets.values();
    }

    int nextId() {
        // Returns the current value, then advances: the first call on a fresh manifest gives 1,
        // the next 2.
        return mNextId++;
    }

    /** Replaces the content with the file's; a missing or unreadable file leaves the manifest empty. */
    void load(@NonNull File file) {
        // Cleared first, so nothing from earlier content survives a reload.
        mAssets.clear();
        mNextId = 1;
        if (!file.isFile()) {
            return;
        }
        try {
            // Read as UTF-8 to match how save writes it.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Every key is fetched with a get method, so one missing or mistyped field throws and
            // ends the read.
            mNextId = json.getInt("nextId");
            JSONArray assets = json.getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                JSONArray ids = a.getJSONArray("serveIds");
                Set<String> serveIds = new LinkedHashSet<>();
                for (int j = 0; j < ids.length(); j++) {
                    serveIds.add(ids.getString(j));
                }
                put(new Asset(a.getInt("id"), a.getString("hash"), a.getString("file"), a.getLong("fileSize"), serveIds,
                        a.getLong("downloadTimestamp"), a.getLong("downloadDuration"), a.getLong("expiryTime"),
                        a.getBoolean("consumed"), a.getBoolean("mayDeleteBeforeConsumed")));
            }
        } catch (IOException | JSONException e) {
            FuseLog.w(TAG, "Could not read the cache manifest, starting empty: " + e.getMessage());
            // Assets put before the failing entry are discarded too, so a half-valid file yields
            // an empty manifest rather than a partial one.
            mAssets.clear();
            mNextId = 1;
        }
    }

    void save(@NonNull File file) throws IOException, JSONException {
        JSONArray assets = new JSONArray();
        for (Asset asset : mAssets.values()) {
            assets.put(new JSONObject()
                    .put("id", asset.id)
                    .put("hash", asset.hash)
                    .put("file", asset.file)
                    .put("fileSize", asset.fileSize)
                    .put("serveIds", new JSONArray(asset.serveIds))
                    .put("downloadTimestamp", asset.downloadTimestamp)
                    .put("downloadDuration", asset.downloadDuration)
                    .put("expiryTime", asset.expiryTime)
                    .put("consumed", asset.consumed)
                    .put("mayDeleteBeforeConsumed", asset.mayDeleteBeforeConsumed));
        }
        // Errors propagate to the caller, which logs them.
        String text = new JSONObject().put("nextId", mNextId).put("assets", assets).toString();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
