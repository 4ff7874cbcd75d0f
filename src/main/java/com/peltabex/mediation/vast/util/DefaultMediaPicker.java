package com.peltabex.mediation.vast.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks, among a VAST ad's media files, the one to cache on this device: a video type that
 * Android plays, with the size closest to the screen's.
 */
public class DefaultMediaPicker {
    /** Video container types that Android's media player plays. */
    private static final Set<String> SUPPORTED_TYPES = new HashSet<>(Arrays.asList("video/mp4", "video/3gpp", "video/webm"));

    /** A MediaFile element of a VAST Linear ad. */
    public static class MediaFile {
        @NonNull
        public final URL url;
        @Nullable
        public final String type;
        public final int width;
        public final int height;

        public MediaFile(@NonNull URL url, @Nullable String type, int width, int height) {
            this.url = url;
            this.type = type;
            this.width = width;
            this.height = height;
        }
    }

    @Nullable
    private final Context mContext;

    public DefaultMediaPicker(@Nullable Context context) {
        mContext = context;
    }

    /**
     * @return the playable media file whose size is closest to the screen's (orientation
     * ignored), the first one on a tie; null when none is playable.
     */
    @Nullable
    public MediaFile pick(@NonNull List<MediaFile> mediaFiles) {
        DisplayMetrics metrics = (mContext != null ? mContext.getResources() : Resources.getSystem()).getDisplayMetrics();
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        MediaFile best = null;
        long bestDistance = Long.MAX_VALUE;
        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.type == null || !SUPPORTED_TYPES.contains(mediaFile.type.trim().toLowerCase(Locale.US))) {
                continue;
            }
            long distance = Math.abs((long) Math.max(mediaFile.width, mediaFile.height) - screenLong)
                    + Math.abs((long) Math.min(mediaFile.width, mediaFile.height) - screenShort);
            if (distance < bestDistance) {
                best = mediaFile;
                bestDistance = distance;
            }
        }
        return best;
    }
}
