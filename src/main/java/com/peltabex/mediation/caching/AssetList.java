package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A snapshot of cache assets, keyed by hash. The filters and sort() return new lists; deleting
 * an asset from the cache does not change a list already taken.
 */
public class AssetList implements Iterable<Asset> {
    /**
     * Eviction order, least worth keeping first: displayed files, then the soonest to expire,
     * then the oldest download.
     */
    private static final Comparator<Asset> EVICTION_ORDER = new Comparator<Asset>() {
        @Override
        public int compare(Asset a, Asset b) {
            if (a.consumed != b.consumed) {
                return a.consumed ? -1 : 1;
            }
            if (a.expiryTime != b.expiryTime) {
                return a.expiryTime < b.expiryTime ? -1 : 1;
            }
            return Long.compare(a.downloadTimestamp, b.downloadTimestamp);
        }
    };

    private final LinkedHashMap<String, Asset> mAssets = new LinkedHashMap<>();

    AssetList(@NonNull Collection<Asset> assets) {
        for (Asset asset : assets) {
            mAssets.put(asset.hash, asset);
        }
    }

    /** The assets whose hash is in hashes. */
    @NonNull
    public AssetList filter(@NonNull Set<String> hashes) {
        List<Asset> result = new ArrayList<>();
        for (Asset asset : mAssets.values()) {
            if (hashes.contains(asset.hash)) {
                result.add(asset);
            }
        }
        return new AssetList(result);
    }

    /** The assets whose expiry time is before currentTime (epoch ms). */
    @NonNull
    public AssetList onlyExpired(long currentTime) {
        List<Asset> result = new ArrayList<>();
        for (Asset asset : mAssets.values()) {
            if (asset.expiryTime < currentTime) {
                result.add(asset);
            }
        }
        return new AssetList(result);
    }

    @NonNull
    public AssetList onlyConsumed() {
        List<Asset> result = new ArrayList<>();
        for (Asset asset : mAssets.values()) {
            if (asset.consumed) {
                result.add(asset);
            }
        }
        return new AssetList(result);
    }

    /** The same assets in the order eviction takes them, least worth keeping first. */
    @NonNull
    public AssetList sort() {
        List<Asset> result = new ArrayList<>(mAssets.values());
        Collections.sort(result, EVICTION_ORDER);
        return new AssetList(result);
    }

    @NonNull
    public Collection<Asset> values() {
        return Collections.unmodifiableCollection(mAssets.values());
    }

    @Nullable
    public Asset get(@NonNull String hash) {
        return mAssets.get(hash);
    }

    @Override
    public Iterator<Asset> iterator() {
        return values().iterator();
    }
}
