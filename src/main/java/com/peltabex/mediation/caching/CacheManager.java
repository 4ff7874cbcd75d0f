package com.peltabex.mediation.caching;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps downloaded files in one folder, listed in a manifest saved in the same folder. A file is
 * keyed by the hash of its name and size.
 */
public class CacheManager {
    private static final String TAG = "VastCache - CacheManager";
    private static final String MANIFEST_FILE_NAME = "vast_cache_manifest.json";

    public enum FileState {
        NotCached(0),
        Downloading(1),
        Cached(2),
        Expired(3),
        Consumed(4);

        public final int id;

        FileState(int id) {
            this.id = id;
        }
    }

    /** The clock of the cache, in epoch ms. */
    public static class TimeProvider {
        public long getCurrentTime() {
            return System.currentTimeMillis();
        }
    }

    /** Extended by the owner's listener; the cache manager calls nothing on it itself. */
    public interface Listener {
    }

    public interface DebugListener {
        void onVastCacheSweepStarted();

        void onVastCacheSweepFinished(@NonNull String deletionReport);
    }

    public interface AssetDeleteListener {
        void onAssetDeleted(Asset asset);
    }

    @NonNull
    private final File mDir;
    @NonNull
    private final CacheManifest mManifest;
    @NonNull
    private final TimeProvider mTimeProvider;
    private long mMaxCacheSize;
    private long mDiskPressureThreshold;
    /** Hash to file name of the files being downloaded. */
    @NonNull
    private final Map<String, String> mDownloading = new HashMap<>();
    @Nullable
    private AssetDeleteListener mAssetDeleteListener;
    @Nullable
    private DebugListener mDebugListener;

    public CacheManager(@NonNull File dir, @NonNull CacheManifest manifest, @NonNull TimeProvider timeProvider,
                        long maxCacheSize, @NonNull Listener listener) {
        mDir = dir;
        mManifest = manifest;
        mTimeProvider = timeProvider;
        mMaxCacheSize = maxCacheSize;
        // Until a threshold is set, the cache is under pressure only when it is over its size.
        mDiskPressureThreshold = maxCacheSize;
    }

    /**
     * Reads the manifest back from the cache folder and drops the entries whose file is gone or
     * has another size, reporting them to the debug listener as a sweep.
     */
    public synchronized void startup() {
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            FuseLog.w(TAG, "Could not create the cache folder " + mDir);
        }
        mManifest.load(new File(mDir, MANIFEST_FILE_NAME));
        DebugDeletionReport report = new DebugDeletionReport();
        if (mDebugListener != null) {
            mDebugListener.onVastCacheSweepStarted();
        }
        for (Asset asset : new ArrayList<>(mManifest.assets())) {
            File file = new File(mDir, asset.file);
            if (!file.isFile() || (asset.fileSize >= 0 && file.length() != asset.fileSize)) {
                report.put(asset, getFileState(asset.id).id, !file.exists() || file.delete(), getCurrentTime());
                mManifest.remove(asset.hash);
            }
        }
        saveManifest();
        if (mDebugListener != null) {
            mDebugListener.onVastCacheSweepFinished(report.toString());
        }
    }

    @NonNull
    public synchronized AssetList getAllAssets() {
        return new AssetList(mManifest.assets());
    }

    public long getCurrentTime() {
        return mTimeProvider.getCurrentTime();
    }

    @NonNull
    public String generateHash(@NonNull String filename, long fileSize) {
        return hexDigest("SHA-1", filename + "|" + fileSize);
    }

    /** The digest of the text's UTF-8 bytes in hex, by an algorithm that every Java platform has. */
    @NonNull
    public static String hexDigest(@NonNull String algorithm, @NonNull String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public synchronized FileState getFileState(@NonNull String filename, long fileSize) {
        String hash = generateHash(filename, fileSize);
        return stateOf(mManifest.get(hash), mDownloading.containsKey(hash));
    }

    /** The state of the file of that name, whatever its size. */
    @NonNull
    public synchronized FileState getFileState(@NonNull String filename) {
        for (Asset asset : mManifest.assets()) {
            if (asset.file.equals(filename)) {
                return stateOf(asset, false);
            }
        }
        return stateOf(null, mDownloading.containsValue(filename));
    }

    @NonNull
    public synchronized FileState getFileState(int assetId) {
        for (Asset asset : mManifest.assets()) {
            if (asset.id == assetId) {
                return stateOf(asset, false);
            }
        }
        return FileState.NotCached;
    }

    @NonNull
    private FileState stateOf(@Nullable Asset asset, boolean downloading) {
        if (asset == null) {
            return downloading ? FileState.Downloading : FileState.NotCached;
        }
        if (asset.expiryTime < getCurrentTime()) {
            return FileState.Expired;
        }
        return asset.consumed ? FileState.Consumed : FileState.Cached;
    }

    /**
     * Streams input into the cache file and lists it with ttl seconds to live. A download that
     * fails, ends with another size than fileSize (unless that is -1) or takes longer than
     * timeLimit ms is not kept, and its error code is returned.
     */
    @NonNull
    public CacheResult saveFile(@NonNull String filename, long ttl, long fileSize, @Nullable String serveId,
                                long timeLimit, @NonNull InputStream input) {
        String hash = generateHash(filename, fileSize);
        synchronized (this) {
            mDownloading.put(hash, filename);
        }
        File file = new File(mDir, filename);
        long start = getCurrentTime();
        long received = 0;
        int errorCode = CacheResult.DOWNLOADED;
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                received += read;
                if (getCurrentTime() - start > timeLimit) {
                    errorCode = CacheResult.ERROR_TIME_LIMIT;
                    break;
                }
            }
        } catch (IOException e) {
            FuseLog.w(TAG, "Could not save " + filename + ": " + e.getMessage());
            errorCode = CacheResult.ERROR_DOWNLOAD_FAILED;
        }
        if (errorCode == CacheResult.DOWNLOADED && fileSize >= 0 && received != fileSize) {
            errorCode = CacheResult.ERROR_INCOMPLETE;
        }
        long end = getCurrentTime();
        synchronized (this) {
            mDownloading.remove(hash);
            if (errorCode != CacheResult.DOWNLOADED) {
                file.delete();
                return new CacheResult(null, end - start, received, errorCode);
            }
            Set<String> serveIds = new LinkedHashSet<>();
            if (serveId != null) {
                serveIds.add(serveId);
            }
            mManifest.put(new Asset(mManifest.nextId(), hash, filename, fileSize, serveIds, end, end - start,
                    end + ttl * 1000, false, true));
            saveManifest();
        }
        return new CacheResult(end, end - start, received, CacheResult.DOWNLOADED);
    }

    /**
     * Gives a file already cached a new ttl (seconds from now) and adds serveId to its serves.
     * A file still downloading keeps the values of its own download.
     */
    @NonNull
    public synchronized CacheResult updateFile(@NonNull String filename, long fileSize, long ttl, @Nullable String serveId) {
        Asset asset = mManifest.get(generateHash(filename, fileSize));
        if (asset == null) {
            return new CacheResult(null, 0, fileSize, CacheResult.ALREADY_CACHED);
        }
        asset.expiryTime = getCurrentTime() + ttl * 1000;
        if (serveId != null) {
            Set<String> serveIds = new LinkedHashSet<>(asset.serveIds);
            serveIds.add(serveId);
            asset.serveIds = serveIds;
        }
        saveManifest();
        return new CacheResult(asset.downloadTimestamp, asset.downloadDuration, asset.fileSize, CacheResult.ALREADY_CACHED);
    }

    public synchronized void markFileAsDisplayed(@NonNull String filename, long fileSize) {
        Asset asset = mManifest.get(generateHash(filename, fileSize));
        if (asset != null) {
            asset.consumed = true;
            saveManifest();
        }
    }

    public void deleteFile(@NonNull String filename, long fileSize, @NonNull DeleteReason reason) {
        Asset asset;
        synchronized (this) {
            asset = mManifest.get(generateHash(filename, fileSize));
        }
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }

    /** Removes the asset's file and entry, then tells the asset delete listener. */
    public void deleteAsset(@NonNull Asset asset, @NonNull DeleteReason reason) {
        AssetDeleteListener listener;
        synchronized (this) {
            if (mManifest.remove(asset.hash) == null) {
                return;
            }
            File file = new File(mDir, asset.file);
            if (file.exists() && !file.delete()) {
                FuseLog.w(TAG, "Could not delete " + file);
            }
            saveManifest();
            listener = mAssetDeleteListener;
        }
        FuseLog.d(TAG, "Deleted " + asset + ", reason: " + reason);
        if (listener != null) {
            listener.onAssetDeleted(asset);
        }
    }

    /** A file: URI of the cached file, or null when it is not cached. */
    @Nullable
    public synchronized Uri getLocalUri(@NonNull String filename, long fileSize) {
        Asset asset = mManifest.get(generateHash(filename, fileSize));
        return asset == null ? null : Uri.fromFile(new File(mDir, asset.file));
    }

    /** Bytes that may still be cached: the room under the maximum size, at most the free disk space. */
    public synchronized long getAvailableDiskSpace() {
        return Math.max(0, Math.min(mMaxCacheSize - getCachedBytes(), mDir.getUsableSpace()));
    }

    public synchronized void setMaxCacheSize(long maxCacheSize) {
        mMaxCacheSize = maxCacheSize;
    }

    /** Cached bytes above which the cache is under pressure. */
    public synchronized void setDiskPressureThreshold(long threshold) {
        mDiskPressureThreshold = threshold;
    }

    public synchronized boolean isOverDiskPressureThreshold() {
        return getCachedBytes() > mDiskPressureThreshold;
    }

    public synchronized void setAssetDeleteListener(@Nullable AssetDeleteListener listener) {
        mAssetDeleteListener = listener;
    }

    public synchronized void setDebugListener(@Nullable DebugListener listener) {
        mDebugListener = listener;
    }

    private long getCachedBytes() {
        long bytes = 0;
        for (Asset asset : mManifest.assets()) {
            bytes += new File(mDir, asset.file).length();
        }
        return bytes;
    }

    private void saveManifest() {
        try {
            mManifest.save(new File(mDir, MANIFEST_FILE_NAME));
        } catch (IOException | JSONException e) {
            FuseLog.w(TAG, "Could not save the cache manifest: " + e.getMessage());
        }
    }
}
