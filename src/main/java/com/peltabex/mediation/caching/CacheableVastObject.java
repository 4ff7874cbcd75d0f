package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URL;

/**
 * A parsed VAST tag: the video file one provider wants cached, with the serve it came from and
 * when it stops being usable.
 */
public class CacheableVastObject {
    public final int providerId;
    /** Name of the video in the cache, made from its URL. */
    @NonNull
    public final String filename;
    /** Size in bytes from the HEAD request, -1 when it gave none. */
    public final long fileSize;
    @NonNull
    public final URL videoUrl;
    @Nullable
    public final String serveId;
    @Nullable
    public final Integer campaignId;
    /** Seconds the tag lives, null when the reply gave none. */
    @Nullable
    public final Integer ttl;
    /** Epoch ms after which the tag is expired; Long.MAX_VALUE when it has no ttl. */
    public final long expiryTime;
    /** HTTP status of the HEAD request on the video, -1 when none was received. */
    public final int headRequestStatusCode;

    public CacheableVastObject(int providerId, @NonNull String filename, long fileSize, @NonNull URL videoUrl,
                               @Nullable String serveId, @Nullable Integer campaignId, @Nullable Integer ttl,
                               long expiryTime, int headRequestStatusCode) {
        this.providerId = providerId;
        this.filename = filename;
        this.fileSize = fileSize;
        this.videoUrl = videoUrl;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.ttl = ttl;
        this.expiryTime = expiryTime;
        this.headRequestStatusCode = headRequestStatusCode;
    }

    /**
     * True when both objects need the same cached file (same name and size, the pair the cache
     * hashes), whatever provider or serve they belong to.
     */
    public boolean isSameFile(@Nullable CacheableVastObject other) {
        return other != null && filename.equals(other.filename) && fileSize == other.fileSize;
    }

    /**
     * A duplicate: the same provider, the same file and the same serve. Tags of other providers
     * or serves for the same video are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheableVastObject)) {
            return false;
        }
        CacheableVastObject other = (CacheableVastObject) o;
        return providerId == other.providerId && isSameFile(other)
                && (serveId == null ? other.serveId == null : serveId.equals(other.serveId));
    }

    @Override
    public int hashCode() {
        int result = providerId;
        result = 31 * result + filename.hashCode();
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + (serveId != null ? serveId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CacheableVastObject{providerId=" + providerId
                + ", filename='" + filename + '\''
                + ", fileSize=" + fileSize
                + ", videoUrl=" + videoUrl
                + ", serveId='" + serveId + '\''
                + ", campaignId=" + campaignId
                + ", ttl=" + ttl
                + ", expiryTime=" + expiryTime
                + ", headRequestStatusCode=" + headRequestStatusCode
                + '}';
    }
}
