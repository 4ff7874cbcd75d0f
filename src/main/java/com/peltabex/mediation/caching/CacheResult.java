package com.peltabex.mediation.caching;

import android.support.annotation.Nullable;

/**
 * The outcome of saving or refreshing a cached file.
 */
public class CacheResult {
    /** The file was downloaded and saved whole. */
    public static final int DOWNLOADED = 1000;
    /** The file was already in the cache. */
    public static final int ALREADY_CACHED = 1001;
    /** Reading the download or writing the file failed. */
    public static final int ERROR_DOWNLOAD_FAILED = 401;
    /** The download ended with another number of bytes than expected. */
    public static final int ERROR_INCOMPLETE = 402;
    /** The download took longer than its time limit. */
    public static final int ERROR_TIME_LIMIT = 408;

    /** Epoch ms when the file was saved, null when it was not. */
    @Nullable
    public final Long downloadTimestamp;
    /** Ms the download took. */
    public final long downloadDuration;
    /** Bytes received or held. */
    public final long fileSize;
    public final int errorCode;

    public CacheResult(@Nullable Long downloadTimestamp, long downloadDuration, long fileSize, int errorCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.fileSize = fileSize;
        this.errorCode = errorCode;
    }
}
