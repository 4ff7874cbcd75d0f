package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.caching.CacheManager;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Builds the cacheable object of a parsed VAST tag from the media file picked for this device.
 */
public class CacheableVastObjectFactory {
    private static final String TAG = "CacheableVastObjectFactory";
    @NonNull
    private final DefaultMediaPicker mMediaPicker;

    public CacheableVastObjectFactory(@NonNull DefaultMediaPicker mediaPicker) {
        mMediaPicker = mediaPicker;
    }

    /**
     * @return the object for the picked media file, with its size and status from a HEAD request
     * (-1 for either when the request fails); null when no media file is playable here.
     */
    @Nullable
    public CacheableVastObject create(@NonNull ModelParsingInfo info, @NonNull List<DefaultMediaPicker.MediaFile> mediaFiles) {
        DefaultMediaPicker.MediaFile mediaFile = mMediaPicker.pick(mediaFiles);
        if (mediaFile == null) {
            return null;
        }
        URL videoUrl = mediaFile.url;
        int statusCode = -1;
        long fileSize = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) videoUrl.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout((int) info.downloadTimeLimit);
            connection.setReadTimeout((int) info.downloadTimeLimit);
            statusCode = connection.getResponseCode();
            fileSize = connection.getContentLengthLong();
        } catch (IOException e) {
            FuseLog.w(TAG, "HEAD request failed for " + videoUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A tag without ttl never expires.
        long expiryTime = info.ttlSeconds == null ? Long.MAX_VALUE : System.currentTimeMillis() + info.ttlSeconds * 1000L;
        return new CacheableVastObject(info.providerId, filenameFor(videoUrl), fileSize, videoUrl, info.serveId,
                info.campaignId, info.ttlSeconds, expiryTime, statusCode);
    }

    /**
     * The MD5 of the URL's host, port and path in hex, with the path's extension: the same video
     * gets the same name whatever its query, and videos of the same name on other paths do not
     * clash.
     */
    @NonNull
    static String filenameFor(@NonNull URL url) {
        String path = url.getPath();
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        int dot = lastSegment.lastIndexOf('.');
        String extension = dot >= 0 ? lastSegment.substring(dot) : "";
        return CacheManager.hexDigest("MD5", url.getAuthority() + path) + extension;
    }
}
