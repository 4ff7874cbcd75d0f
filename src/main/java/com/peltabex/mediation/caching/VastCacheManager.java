/*
 * Keeps a per-provider queue of VAST video ads, downloads their video files into a disk cache run
 * by CacheManager, and reports availability and download status to listeners. addVastCacheObject
 * puts each new ad into the live list if the cache already holds its file, and into the queued
 * list otherwise. A timer-driven process pass walks the provider priority list, downloads up to a
 * Wi-Fi or cellular quota of queued ads, deletes cached assets to make room when needed, and then
 * schedules a cleanup sweep. The two lists and the display timestamp are shared state, and most
 * changes to them happen under the instance lock. initialize must run before adding an ad will
 * start processing.
 */
package com.peltabex.mediation.caching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONStringer;

/**
 * Registers itself with the CacheManager as its delete listener, so onAssetDeleted is how deleted
 * files get pruned from the live list.
 */
public class VastCacheManager implements CacheManager.AssetDeleteListener {

    private static final String TAG = "VastCache - Manager";
    /**
     * Milliseconds. Used as the connect timeout, and passed to saveFile, for any provider that has
     * no override in mDownloadTimeLimits.
     */
    public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30000;
    /**
     * While an ad has been on screen for less than 120000 ms, process returns at once. After that
     * the lock is ignored even if onAdClosed never arrives.
     */
    private static final long MAXIMUM_DISPLAY_LOCK_TIME = 1000*60*2; // 2 minutes
    /**
     * Every internal call to queueProcessing uses this delay.
     */
    public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2000;
    /**
     * Each process pass that is not blocked by the display lock schedules a cleanup sweep this
     * many ms later.
     */
    private static final long CLEANUP_DELAY = 30000;    // 30s
    /**
     * Time in ms of the last onAdDisplayed, or -1 when no ad is showing.
     */
    private long videoDisplayedTimestamp = -1;
    /**
     * Bytes, about 30 MB. A queued ad larger than this, with no per-provider override, is dropped
     * with a status report instead of being downloaded.
     */
    private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30000000;
    /**
     * The singleton built by createInstance; it stays null until then.
     */
    private static VastCacheManager instance = null;

    /**
     * Gets expiry and status reports. createInstance also passes the same listener to the
     * CacheManager it builds.
     */
    public interface Listener extends CacheManager.Listener {
        void onVastContentExpired(int providerId, @Nullable String serveId, long timeExpired, long expiryTime);
        void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration,
                            float downloadFileSize, int status, int httpStatusCode, @NonNull String host,
                            @NonNull String path, @Nullable Integer campaignId, @Nullable String crid);
    }

    /**
     * onVastVideoLoaded fires each time an ad enters the live list. onVastContentNoLongerAvailable
     * fires when an ad is dropped because it expired or its file was deleted.
     */
    public interface AvailabilityListener {
        void onVastContentNoLongerAvailable(@NonNull CacheableVastObject vastObject);
        void onVastVideoLoaded(int providerId);
    }

    /**
     * Returned by getAdState, which checks CACHED first, then DOWNLOADING, then QUEUED.
     */
    public enum AdState {
        NO_FILL,
        QUEUED,
        DOWNLOADING,
        CACHED
    }


    public static class WifiChecker {

        /**
         * Returns true only when an active network exists, is connected and is of Wi-Fi type. A
         * null network info or a SecurityException (for example, a missing permission) gives
         * false.
         */
        public boolean isConnectedToWifi(@NonNull Context context) {
            boolean isConnectedToWifi = false;

            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        isConnectedToWifi = true;
                    }
                }
            } catch (SecurityException ex) {
                FuseLog.w(TAG, "Could not determine if connected to wifi", ex);
            }

            return isConnectedToWifi;
        }
    }

    public static class ConnectionFactory  {

        /**
         * Returns the connection before it connects, so the caller can set redirect and timeout
         * options first. The cast needs an http or https URL.
         */
        public HttpURLConnection openConnection(@NonNull URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private VastCacheConfig mVastCacheConfig;
    @NonNull
    private final CacheManager mCacheManager;
    @NonNull
    private final ConnectionFactory mConnectionFactory;
    @NonNull
    private final WifiChecker mWifiChecker;
    @Nullable
    private DebugListener mDebugListener;
    @NonNull
    private Listener mListener;
    /**
     * Provider ids in priority order, with index 0 highest. process walks it forward and
     * getAssetsToDelete walks it backward. It starts empty, so no provider is processed until
     * setPriorityList is called.
     */
    @NonNull
    private int[] mPriorityList;
    /**
     * Set once by initialize. Until then, addVastCacheObject only files the ad and does not queue
     * a processing pass.
     */
    boolean initialized;
    /**
     * Per-provider download time limits in ms, set by setProviderDownloadTimeLimit.
     */
    @NonNull
    private HashMap<Integer, Integer> mDownloadTimeLimits;
    /**
     * Per-provider maximum file sizes in bytes, set by setProviderMaxFileSize.
     */
    @NonNull
    private HashMap<Integer, Long> mDownloadFileSizeLimits;
    /**
     * One Timer runs both processing and cleanup tasks on its single thread, so they run one after
     * another, never at the same time.
     */
    @NonNull
    Timer processingDelayTimer;
    /**
     * Non-null while a processing pass is pending or running, which keeps at most one pass
     * scheduled. It is volatile because the timer thread clears it.
     */
    @Nullable
    volatile TimerTask processingTask;
    /**
     * A HashSet, so adding the same listener twice still notifies it only once.
     */
    @NonNull
    Set<AvailabilityListener> mAvailabilityListeners;
    /**
     * Ads waiting for download, in insertion order, so the first queued ad for a provider is tried
     * first.
     */
    @NonNull
    ArrayList<CacheableVastObject> queuedVastCacheObjects;
    /**
     * Ads whose file is cached or downloading. getCachedAd and getLoadingAd search only this list.
     */
    @NonNull
    ArrayList<CacheableVastObject> liveVastCacheObjects;

    public VastCacheManager(@NonNull Context context, @NonNull VastCacheConfig vastCacheConfig, @NonNull CacheManager cacheManager,
                            @NonNull ConnectionFactory connectionFactory, @NonNull WifiChecker wifiChecker, @NonNull Listener listener) {
        mContext = context;
        mVastCacheConfig = vastCacheConfig;
        mCacheManager = cacheManager;
        // Registered in the constructor, before any other code touches the cache, so no deletion
        // can go unnoticed.
        mCacheManager.setAssetDeleteListener(this);
        mConnectionFactory = connectionFactory;
        queuedVastCacheObjects = new ArrayList<>();
        liveVastCacheObjects = new ArrayList<>();
        mWifiChecker = wifiChecker;
        mListener = listener;
        mPriorityList = new int[0];
        initialized = false;
        mDownloadTimeLimits = new HashMap<>();
        mDownloadFileSizeLimits = new HashMap<>();
        processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");
        mAvailabilityListeners = new HashSet<>();
    }

    /**
     * Removes from both lists every ad whose expiryTime is strictly before currentTime, and
     * notifies both kinds of listener. For example, with expiryTime 1000 the ad is kept at
     * currentTime 1000 and removed at 1001.
     */
    private void checkAdsForExpiry(long currentTime){
        Iterator<CacheableVastObject> iterator = liveVastCacheObjects.iterator();

        while(iterator.hasNext()){
            CacheableVastObject thisVastObject = iterator.next();
            if(thisVastObject != null && thisVastObject.expiryTime < currentTime){
                reportExpiredAd(thisVastObject);
                // The iterator removes the entry so the loop does not throw
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        iterator = queuedVastCacheObjects.iterator();
        while(iterator.hasNext()){
            CacheableVastObject thisVastObject = iterator.next();
            if(thisVastObject != null && thisVastObject.expiryTime < currentTime){
                reportExpiredAd(thisVastObject);
                iterator.remove();
            }
        }
    }

    /**
     * Only the first call builds the singleton. Later calls return it and ignore their context and
     * listener. The cache directory is the external cache dir of the context passed in.
     */
    @NonNull
    public static VastCacheManager createInstance(@NonNull Context context, @NonNull Listener listener) {
        if (instance == null) {
            // The same config object sets the CacheManager's size and becomes mVastCacheConfig, so
            // both start from the same cacheSizeBytes.
            VastCacheConfig vastCacheConfig = new VastCacheConfig();
            instance = new VastCacheManager(
                    context.getApplicationContext(),
                    vastCacheConfig,
                    new CacheManager(context.getExternalCacheDir(), new CacheManifest(), new CacheManager.TimeProvider(), vastCacheConfig.cacheSizeBytes, listener),
                    new ConnectionFactory(),
                    new WifiChecker(),
                    listener
            );
        }
        return instance;
    }

    /**
     * Given the low disk size pressure strategy, calculate all the assets that should be deleted. This method will attempt to reclaim
     * {@code diskSpaceNeeded} bytes.
     *
     * @return a {@link HashSet} of assets that will need to be deleted to reach {@code diskSpaceNeeded}.
     * Null if the required space can not be made.
     */
    @Nullable
    private Set<Asset> getAssetsToDelete(long diskSpaceNeeded, int providerIndex) {
        // Works through four stages and returns as soon as the running total is strictly greater
        // than diskSpaceNeeded. For example, to free 10 MB with a 4 MB expired consumed asset, a 3
        // MB consumed asset and a 5 MB asset, the total reaches 12 MB at the third and returns all
        // three. A total of exactly 10 MB would not be enough, and the next stage would run.
        long reclaimedBytes = 0;
        HashSet<Asset> assetsToDelete = new HashSet<>();
        AssetList allAssets = mCacheManager.getAllAssets();
        // Only assets whose hash belongs to a live or queued ad can be chosen.
        AssetList currentAssets = allAssets.filter(getKnownAssetHashes());

        // Expired Assets that may be deleted before being consumed, or that are already consumed.
        AssetList expiredAssets = currentAssets.onlyExpired(mCacheManager.getCurrentTime());
        for (Asset asset : expiredAssets.values()) {
            // An expired asset counts only if it has already been consumed or may be deleted
            // before it is consumed.
            if (!asset.mayDeleteBeforeConsumed() && !asset.isConsumed()) {
                continue;
            }
            reclaimedBytes += asset.fileSize;
            assetsToDelete.add(asset);
            if(reclaimedBytes > diskSpaceNeeded){
                return assetsToDelete;
            }
        }

        // Consumed Assets
        AssetList consumedAssets = currentAssets.onlyConsumed();
        for (Asset asset : consumedAssets.values()) {
            // Skip assets already chosen in an earlier stage so their size is not added to reclaimedBytes
            // twice.
            if (assetsToDelete.contains(asset)) {
                continue;
            }
            reclaimedBytes += asset.fileSize;
            assetsToDelete.add(asset);
            if(reclaimedBytes > diskSpaceNeeded){
                return assetsToDelete;
            }
        }

        // Remaining assets in sorted order
        AssetList sortedAssets = currentAssets.sort();
        // Walks the assets in the order AssetList.sort returns and skips those already chosen.
        for (Asset asset : sortedAssets) {
            if (assetsToDelete.contains(asset)) {
                continue;
            }
            reclaimedBytes += asset.fileSize;
            assetsToDelete.add(asset);
            if(reclaimedBytes > diskSpaceNeeded){
                return assetsToDelete;
            }
        }

        // go backwards on the ads list as this is a stack behavior. This should give prioritized treatment to cached
        // ads after other deletion operations fail.
        for (int index = mPriorityList.length - 1; index >= providerIndex; index--) {
            int adId = mPriorityList[index];

            CacheableVastObject adObject = getCachedAd(adId);
            if(adObject != null) {

                // Looks the file up by the filename-and-size hash, the same key that
                // getKnownAssetHashes uses.
                Asset fileToDelete = allAssets.get(mCacheManager.generateHash(adObject.filename, adObject.fileSize));
                if (fileToDelete != null && !assetsToDelete.contains(fileToDelete)) {

                    reclaimedBytes += fileToDelete.fileSize;
                    assetsToDelete.add(fileToDelete);
                    if(reclaimedBytes > diskSpaceNeeded){
                        return assetsToDelete;
                    }
                }
            }

        }


        // If we're still requiring space, cannot reclaim the required amount of space. Don't touch anything.
        // Let the caller handle this.
        return null;
    }

    @Nullable
    public static VastCacheManager getInstance() {
        return instance;
    }

    /**
     * The union of file hashes over both lists. Ads that share a file give one entry.
     */
    private Set<String> getKnownAssetHashes() {
        Set<String> hashes = new HashSet<>();
        for (CacheableVastObject cv : liveVastCacheObjects) {
            if (cv != null) {
                hashes.add(mCacheManager.generateHash(cv.filename, cv.fileSize));
            }
        }

        for (CacheableVastObject cv : queuedVastCacheObjects) {
            if (cv != null) {
                hashes.add(mCacheManager.generateHash(cv.filename, cv.fileSize));
            }
        }
        return hashes;
    }



    @Nullable
    private CacheableVastObject getNextQueuedAd(int providerId){
        for(CacheableVastObject vastUnit : queuedVastCacheObjects){
            if(vastUnit != null && vastUnit.providerId == providerId){
                return vastUnit;
            }
        }
        return null;
    }


    /**
     * After a download, every queued ad that isSameFile reports as sharing the file goes live too,
     * for any provider, and each one sends its own availability callback.
     */
    private void moveMatchingAdsToLiveQueue(@NonNull CacheableVastObject downloadedVastObject){

        Iterator<CacheableVastObject> iterator = queuedVastCacheObjects.iterator();
        while(iterator.hasNext()){
            CacheableVastObject thisQueuedVastObject = iterator.next();
            if(downloadedVastObject.isSameFile(thisQueuedVastObject)){
                liveVastCacheObjects.add(thisQueuedVastObject);
                notifyAdAvailableForProvider(thisQueuedVastObject.providerId);
                iterator.remove();
            }
        }
    }

    private void notifyAdAvailableForProvider(int providerId){
        for(AvailabilityListener listener : mAvailabilityListeners){
            listener.onVastVideoLoaded(providerId);
        }
    }

    private void reportAdNoLongerAvailable(@NonNull CacheableVastObject vastObject){
        for(AvailabilityListener listener : mAvailabilityListeners){
            listener.onVastContentNoLongerAvailable(vastObject);
        }
    }

    /**
     * Notifies the availability listeners first, then passes the ad's expiryTime and its ttl as an
     * int to the Listener.
     */
    private void reportExpiredAd(@NonNull CacheableVastObject vastObject){
        reportAdNoLongerAvailable(vastObject);
        mListener.onVastContentExpired(vastObject.providerId, vastObject.serveId,vastObject.expiryTime, vastObject.ttl.intValue());
    }

    /**
     * Always forwards to the Listener. The JSON is built only when a debug listener is set; if
     * building it throws, the debug listener gets "{}".
     */
    private void reportStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration, long downloadFileSize,
                                    int status, int httpStatusCode, @NonNull String host, @NonNull String path, @Nullable Integer campaignId,
                                    @NonNull String crid) {
        mListener.onStatusUpdate(providerId, downloadTimestamp, downloadDuration, downloadFileSize, status, httpStatusCode, host, path, campaignId, crid);

        if (mDebugListener != null) {
            String statusJson = "{}";
            try {
                JSONStringer js = new JSONStringer();
                // The crid argument is written under the "serveId" key. The overload that takes an
                // ad object passes that ad's serveId here. A null timestamp or campaignId becomes
                // a JSON null.
                js.object()
                        .key("providerId").value(providerId)
                        .key("downloadTimestamp").value(downloadTimestamp)
                        .key("downloadDuration").value(downloadDuration)
                        .key("fileSize").value(downloadFileSize)
                        .key("errorCode").value(status)
                        .key("httpStatusCode").value(httpStatusCode)
                        .key("host").value(host)
                        .key("path").value(path)
                        .key("campaignId").value(campaignId)
                        .key("serveId").value(crid)
                        .endObject();

                statusJson = js.toString();
            } catch (Exception e) {
                FuseLog.d(TAG, "JSONStringer threw exception: " + e.getMessage());
            }

            mDebugListener.onVastStatusReported(statusJson);
        }
    }

    /**
     * Takes the provider, expected file size, URL host and path, campaign and serveId from the ad.
     * The ad's videoUrl must be non-null.
     */
    private void reportStatusUpdate(@NonNull CacheableVastObject vastObject, int status, @Nullable Long downloadTimestamp,
                                    long downloadDuration, int httpStatusCode) {
        reportStatusUpdate(vastObject.providerId, downloadTimestamp, downloadDuration, vastObject.fileSize, status, httpStatusCode,
                vastObject.videoUrl.getHost(), vastObject.videoUrl.getPath(), vastObject.campaignId, vastObject.serveId);
    }

    public void addAvailabilityListener(AvailabilityListener listener){
        mAvailabilityListeners.add(listener);
    }

    /**
     * Duplicates are found with contains, so CacheableVastObject.equals decides what counts as the
     * same ad. A duplicate is logged and discarded, but it still queues a processing pass.
     */
    public synchronized void addVastCacheObject(CacheableVastObject cacheableVastObject) {
        if (cacheableVastObject != null) {
            if(queuedVastCacheObjects.contains(cacheableVastObject) || liveVastCacheObjects.contains(cacheableVastObject)){
                FuseLog.d(TAG, "Got vast tag but it is sameish enough to a known tag that it counts as a duplicate.  This tag will be discarded");
            }else{
                boolean wasAlreadyCached = false;
                // For the four listed cache states, the ad goes live at once. Any other state,
                // since there is no default branch, sends it to the queue for download.
                switch(mCacheManager.getFileState(cacheableVastObject.filename, cacheableVastObject.fileSize)){
                    case Cached:
                    case Consumed:
                    case Expired:
                    case Downloading: {
                        CacheResult cacheResult = mCacheManager.updateFile(cacheableVastObject.filename, cacheableVastObject.fileSize, mVastCacheConfig.ttl, cacheableVastObject.serveId);
                        // Reports status 1001 with the timing from updateFile's CacheResult and
                        // the ad's headRequestStatusCode, instead of timing from a new download.
                        reportStatusUpdate(cacheableVastObject, 1001, cacheResult.downloadTimestamp, cacheResult.downloadDuration, cacheableVastObject.headRequestStatusCode);
                        wasAlreadyCached = true;
                        break;
                    }
                }
                if(wasAlreadyCached){
                    liveVastCacheObjects.add(cacheableVastObject);
                    notifyAdAvailableForProvider(cacheableVastObject.providerId);
                }else{
                    queuedVastCacheObjects.add(cacheableVastObject);
                }
                FuseLog.v(TAG, "Got cache object: " + cacheableVastObject + ", file already cached: " + wasAlreadyCached);
            }

            // queueProcessing does nothing if a pass is already pending. The Wi-Fi flag is sampled
            // now, not when the pass runs.
            if(initialized)
                queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
        } else {
            FuseLog.e(TAG, "Got null cache object");
        }
    }

    public void checkAdsForExpiry(){
        // Uses wall-clock epoch milliseconds, so expiryTime is compared in that unit.
        checkAdsForExpiry(System.currentTimeMillis());
    }

    /**
     * Three stages. First, every expired known asset is deleted unconditionally. Then, only while
     * usage is over the disk pressure threshold, consumed assets are deleted. Last, the remaining
     * assets are deleted in sorted order. bytesFreed adds up the sizes of requested deletions and
     * is used only for the log line.
     */
    synchronized void cleanup() {
        FuseLog.i(TAG, "Cleaning up expired files");
        long bytesFreed = 0;
        boolean isDebug = mDebugListener != null;
        DebugDeletionReport report = null;
        if (isDebug) {
            report = new DebugDeletionReport();
            mDebugListener.onVastCacheSweepStarted();
        }

        // The known hashes are taken once, at the start, so the ad lists changing during the sweep
        // do not alter which assets are candidates.
        Set<String> knownHashes = getKnownAssetHashes();

        // Expired Assets. Treat any expired assets the same - even if they are not replaceable.
        for (Asset asset : mCacheManager.getAllAssets().filter(knownHashes).onlyExpired(mCacheManager.getCurrentTime()).sort()) {
            // Asset lists are fetched again at each stage, so assets deleted earlier in the sweep
            // are not counted twice.
            bytesFreed += asset.fileSize;
            if (isDebug) {
                // The debug report records each file's state before it is deleted.
                report.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
            }
            mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
        }

        // Consumed Assets
        if (mCacheManager.isOverDiskPressureThreshold()) {
            AssetList consumedAssets = mCacheManager.getAllAssets().filter(knownHashes).onlyConsumed();
            Iterator<Asset> iterator = consumedAssets.values().iterator();
            while (iterator.hasNext()) {
                Asset asset = iterator.next();
                bytesFreed += asset.fileSize;
                if (isDebug) {
                    report.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                // Checked after each deletion, so the stage stops as soon as usage is back at or
                // below the threshold.
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        // Remaining assets in sorted order
        if (mCacheManager.isOverDiskPressureThreshold()) {
            // Reached only if deleting consumed assets did not bring usage under the threshold.
            AssetList currentAssets = mCacheManager.getAllAssets().filter(knownHashes);
            Iterator<Asset> iterator = currentAssets.sort().iterator();
            while (iterator.hasNext()) {
                Asset asset = iterator.next();
                bytesFreed += asset.fileSize;
                if (isDebug) {
                    report.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        if (isDebug) {
            mDebugListener.onVastCacheSweepFinished(report.toString());
        }
        FuseLog.d(TAG, "Cleaned up expired files: " + bytesFreed + "b freed");
    }

    @NonNull
    public CacheManager.FileState debugGetFileState(@NonNull String filename) {
        return mCacheManager.getFileState(filename);
    }

    /**
     * Returns true only when the response was HTTP 200 and saveFile returned without throwing. A
     * status report is sent in every case, carrying the response code, or -1 if the server was
     * never reached.
     */
    boolean downloadAd(@NonNull CacheableVastObject vastObject) {
        boolean success = false;
        CacheResult cacheResult = null;
        int responseCode = -1;
        HttpURLConnection connection = null;

        try {
            connection = mConnectionFactory.openConnection(vastObject.videoUrl);
            // Redirects are followed, so a 3xx response from a CDN can still end in a 200.
            connection.setInstanceFollowRedirects(true);
            // This bounds only the connect step. The same limit, as a long, is passed on to
            // saveFile.
            connection.setConnectTimeout((int) getProviderDownloadTimeLimit(vastObject.providerId));
            connection.connect();
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FuseLog.w(TAG, "Could not download file: " + vastObject + " got response code: " + responseCode);
            } else {
                cacheResult = mCacheManager.saveFile(vastObject.filename, mVastCacheConfig.ttl, vastObject.fileSize, vastObject.serveId, getProviderDownloadTimeLimit(vastObject.providerId), connection.getInputStream());
                FuseLog.v(TAG, "File cached: " + vastObject);
                success = true;
            }
        } catch (IOException e) {
            FuseLog.w(TAG, "Could not download file " + vastObject, e);
        } finally {
            if (connection != null) {
                // Disconnect runs in finally, so the connection is released on success, on a
                // non-200 response and on an IOException.
                connection.disconnect();
            }
        }
        if (cacheResult == null) {
            // A placeholder for the report when nothing was saved: no timestamp, zero duration,
            // the expected file size and error code 401.
            cacheResult = new CacheResult(null, 0, vastObject.fileSize, 401);
        }
        reportStatusUpdate(vastObject, cacheResult.errorCode, cacheResult.downloadTimestamp, cacheResult.downloadDuration, responseCode);
        return success;
    }

    @NonNull
    public AdState getAdState(int providerId) {
        if (getCachedAd(providerId) != null) {
            return AdState.CACHED;
        }
        else if (getLoadingAd(providerId) != null) {
            return AdState.DOWNLOADING;
        } else if(getNextQueuedAd(providerId) != null){
            return AdState.QUEUED;
        }
        return AdState.NO_FILL;
    }

    @Nullable
    public CacheableVastObject getCachedAd(int providerId) {
        for (CacheableVastObject cv : liveVastCacheObjects) {
            if (cv.providerId == providerId) {
                CacheManager.FileState cacheState = mCacheManager.getFileState(cv.filename, cv.fileSize);
                if (cacheState == CacheManager.FileState.Cached
                        || cacheState == CacheManager.FileState.Expired
                        || cacheState == CacheManager.FileState.Consumed) {
                    return cv;
                }
            }
        }
        return null;
    }

    @Nullable
    CacheableVastObject getLoadingAd(int providerId) {
        for (CacheableVastObject cv : liveVastCacheObjects) {
            if (cv.providerId == providerId) {
                CacheManager.FileState cacheState = mCacheManager.getFileState(cv.filename, cv.fileSize);
                if (cacheState == CacheManager.FileState.Downloading) {
                    return cv;
                }
            }
        }
        return null;
    }

    public Uri getLocalUri(@NonNull CacheableVastObject vastObject) {
        return mCacheManager.getLocalUri(vastObject.filename, vastObject.fileSize);
    }

    public long getProviderDownloadTimeLimit(int providerId) {
        // Overrides are stored as Integer and widened to long. Providers without an override get
        // 30000 ms.
        Integer limit = mDownloadTimeLimits.get(providerId);
        if (limit != null) {
            return limit;
        }
        return DEFAULT_DOWNLOAD_TIME_LIMIT;
    }

    public long getProviderMaxFileSize(int providerId) {
        // Providers without an override get the 30000000-byte default.
        Long fileLimit = mDownloadFileSizeLimits.get(providerId);
        if (fileLimit != null) {
            return fileLimit;
        }
        return DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
    }

    /**
     * Only the first call does anything: it starts up the cache and queues the first processing
     * pass.
     */
    public void initialize() {
        if (!initialized) {
            FuseLog.d(TAG, "VastCacheManager initialized");
            mCacheManager.startup();
            initialized = true;
            queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
        }
    }

    /**
     * Drops the shown ad from the live list, so the next pass can download a new one for that
     * provider. It also clears the display lock so that pass is not blocked.
     */
    public synchronized void onAdClosed(@NonNull CacheableVastObject vastObject) {
        liveVastCacheObjects.remove(vastObject);
        videoDisplayedTimestamp = -1;
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
    }

    /**
     * Marks the file as displayed in the cache and starts the display lock that process checks.
     */
    public void onAdDisplayed(@NonNull CacheableVastObject vastObject) {
        FuseLog.i(TAG, "Marking vast object as displayed: " + vastObject);
        mCacheManager.markFileAsDisplayed(vastObject.filename, vastObject.fileSize);
        videoDisplayedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onAssetDeleted(Asset deletedAsset) {
        Iterator<CacheableVastObject> iterator = liveVastCacheObjects.iterator();
        while(iterator.hasNext()){
            CacheableVastObject vastObject = iterator.next();
            if(vastObject != null){
                if(vastObject.filename.equals(deletedAsset.file) && vastObject.fileSize == deletedAsset.fileSize){
                    reportAdNoLongerAvailable(vastObject);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Reports the given error code with no timestamp, zero duration and HTTP status 200, then asks
     * the cache to delete the file.
     */
    public void onVastPlaybackError(@NonNull CacheableVastObject vastObject, int errorCode) {
        reportStatusUpdate(vastObject, errorCode, null, 0, 200);
        mCacheManager.deleteFile(vastObject.filename, vastObject.fileSize, DeleteReason.FAILURE);
    }

    /**
     * A null urlSource reports empty host and path. File size and duration are reported as 0.
     */
    public void onVastProcessingError(int providerId, int status, int httpStatusCode, URL urlSource, @Nullable Integer campaignId, String crid) {
        String host = "";
        String path = "";
        if (urlSource != null) {
            host = urlSource.getHost();
            path = urlSource.getPath();
        }
        reportStatusUpdate(providerId, null, 0, 0, status, httpStatusCode, host, path, campaignId, crid);
    }

    /**
     * For example, if a video was displayed 30000 ms ago, the pass returns without checking expiry
     * or scheduling cleanup; at 130000 ms it proceeds. After that, count rises for each provider
     * that ends up with a ready ad, including one that was already cached. So with numDownloads 2,
     * providers A, B, C, A already cached and B downloading successfully, C is not visited.
     */
    synchronized void process(int numDownloads) {
        // A value of -1 means no ad is on screen, so the check is skipped.
        if(videoDisplayedTimestamp > 0){
            long timeSinceDisplay = System.currentTimeMillis() - videoDisplayedTimestamp;
            if(timeSinceDisplay < MAXIMUM_DISPLAY_LOCK_TIME){
                FuseLog.i(TAG, "A video is currently displaying (for " + timeSinceDisplay + "ms) blocking processing until finished");
                return;
            }
        }

        checkAdsForExpiry();
        int count = 0;
        for (int index = 0; index < mPriorityList.length && count < numDownloads; index++) {
            int providerId = mPriorityList[index];
            if (processForProvider(providerId, index) != null) {
                count++;
            }
        }
        scheduleCleanup(CLEANUP_DELAY);
    }

    @Nullable
    synchronized CacheableVastObject processForProvider(int providerId, int priorityIndex) {
        CacheableVastObject result = getCachedAd(providerId);
        if(result == null){
            Iterator<CacheableVastObject> iterator = queuedVastCacheObjects.iterator();
            while(iterator.hasNext()){
                result = iterator.next();
                if(result != null && result.providerId == providerId){
                    if(result.fileSize > getProviderMaxFileSize(providerId)){
                        FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + getProviderMaxFileSize(providerId) + ", " + result.toString());
                        reportStatusUpdate(result, 400, null, 0, -1);
                        iterator.remove();
                    }else {
                        //Check disk space and see if anything can be culled
                        long realFreeSpace = mCacheManager.getAvailableDiskSpace();
                        // The shortfall, never negative. For example, an 8 MB file with 5 MB free
                        // needs 3 MB freed; with 10 MB free the result is 0 and nothing is freed.
                        long diskSpaceLeft = Math.max(0,result.fileSize - realFreeSpace);
                        // Passing priorityIndex limits the last deletion stage to cached ads of
                        // this provider or lower-priority ones.
                        if (diskSpaceLeft > 0 && !tryToFreeDiskSpace(diskSpaceLeft, priorityIndex)) {
                            FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. " + result.toString());
                            reportStatusUpdate(result, 1002, null, 0, -1);
                        }else {
                            // Removed before the download, so a failed download does not leave the
                            // ad queued.
                            iterator.remove();
                            if (downloadAd(result)) {
                                liveVastCacheObjects.add(result);
                                notifyAdAvailableForProvider(result.providerId);
                                // Returns at once, because moveMatchingAdsToLiveQueue changes the
                                // queued list and the outer iterator must not be advanced after
                                // that.
                                moveMatchingAdsToLiveQueue(result);
                                return result;
                            }
                        }
                    }
                }
            }
            
            return null;
        }
        return result;
    }

    /**
     * While a task is pending or running, later calls are ignored, including their delay and Wi-Fi
     * flag. The quota is read from the config when the task runs, so a config set in between still
     * applies.
     */
    public synchronized void queueProcessing(long delay, final boolean isWifi) {
        if (processingTask == null) {
            processingTask = new TimerTask() {
                @Override
                public void run() {
                    int numDownloads = (isWifi) ? mVastCacheConfig.numCacheOnWifi : mVastCacheConfig.numCacheOnCell;
                    process(numDownloads);
                    // Cleared only after process returns, so queueProcessing calls made during the
                    // pass do not schedule another one.
                    processingTask = null;
                }
            };
            processingDelayTimer.schedule(processingTask, delay);
            FuseLog.v(TAG, "Processing queued in " + delay + "ms");
        }
    }

    /**
     * There is no deduplication: each call schedules a separate sweep on the shared timer thread.
     */
    public void scheduleCleanup(long delay) {
        TimerTask cleanupTask = new TimerTask() {
            @Override
            public void run() {
                cleanup();
            }
        };
        processingDelayTimer.schedule(cleanupTask, delay);
    }

    public void setDebugListener(DebugListener listener) {
        // Also passed to the cache. Setting null turns off JSON building in reportStatusUpdate.
        mDebugListener = listener;
        mCacheManager.setDebugListener(mDebugListener);
    }

    public void setPriorityList(@NonNull int[] priorityList) {
        // Stores the caller's array itself, so later changes the caller makes to it affect the
        // next passes.
        mPriorityList = priorityList;
    }

    public void setProviderDownloadTimeLimit(int providerId, int limitMs) {
        mDownloadTimeLimits.put(providerId, limitMs);
    }

    public void setProviderMaxFileSize(int providerId, long fileSize){
        mDownloadFileSizeLimits.put(providerId, fileSize);
    }


    /**
     * The pressure threshold is the cache size times a fraction, truncated to a long. For example,
     * 100000000 bytes at 0.8 gives 80000000.
     */
    public void setVastCacheConfig(@NonNull VastCacheConfig config) {
        mVastCacheConfig = config;
        mCacheManager.setMaxCacheSize(mVastCacheConfig.cacheSizeBytes);
        mCacheManager.setDiskPressureThreshold((long) (mVastCacheConfig.cacheSizeBytes * mVastCacheConfig.highDiskPressureThreshold));
    }

    /**
     * All or nothing: if getAssetsToDelete cannot reach the target, nothing is deleted and false
     * is returned.
     */
    boolean tryToFreeDiskSpace(long diskSpaceNeeded, int providerIndex) {
        boolean result = false;
        Set<Asset> toDelete = getAssetsToDelete(diskSpaceNeeded, providerIndex);
        if (toDelete == null) {
            result = false;
        } else {
            for (Asset asset : toDelete) {
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
            }
            result = true;
        }
        return result;
    }

    /**
     * Adds the JSON status report on top of the cache's debug callbacks, such as the sweep start
     * and finish used by cleanup.
     */
    public interface DebugListener extends CacheManager.DebugListener {
        void onVastStatusReported(@NonNull String statusJson);
    }
}
