package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;

import java.util.Collection;

/**
 * One file in the cache, as its manifest lists it.
 */
public class Asset {
    /** Number the manifest gave the file, unique within the cache. */
    public final int id;
    /** The key of the file, from CacheManager.generateHash(file, fileSize). */
    @NonNull
    public final String hash;
    /** File name inside the cache folder. */
    @NonNull
    public final String file;
    /** Size the file was requested with, -1 when it was unknown. */
    public final long fileSize;
    /** Serves that use the file. Replaced, never changed in place. */
    @NonNull
    public Collection<String> serveIds;
    /** Epoch ms when the download finished. */
    final long downloadTimestamp;
    final long downloadDuration;
    /** Epoch ms after which the file is expired. */
    long expiryTime;
    boolean consumed;
    final boolean mayDeleteBeforeConsumed;

    Asset(int id, @NonNull String hash, @NonNull String file, long fileSize, @NonNull Collection<String> serveIds,
          long downloadTimestamp, long downloadDuration, long expiryTime, boolean consumed, boolean mayDeleteBeforeConsumed) {
        this.id = id;
        this.hash = hash;
        this.file = file;
        this.fileSize = fileSize;
        this.serveIds = serveIds;
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.expiryTime = expiryTime;
        this.consumed = consumed;
        this.mayDeleteBeforeConsumed = mayDeleteBeforeConsumed;
    }

    /** True once the file has been displayed. */
    public boolean isConsumed() {
        return consumed;
    }

    /** True when the file may be removed once expired even if it was never displayed. */
    public boolean mayDeleteBeforeConsumed() {
        return mayDeleteBeforeConsumed;
    }

    @Override
    public String toString() {
        return "Asset{id=" + id + ", file='" + file + "', fileSize=" + fileSize + ", serveIds=" + serveIds
                + ", expiryTime=" + expiryTime + ", consumed=" + consumed + '}';
    }
}
