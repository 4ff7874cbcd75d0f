/*
 * Reads VAST settings and ad tags from a mediation response and feeds them to the VAST cache.
 * handleResponse passes the cache config and priority list straight through. onPostHandle records
 * which adapter ids are VAST providers and stores their time and size limits. It then gathers one
 * ModelParsingInfo per tagged VAST adapter, reports each one as received, and runs a parser task
 * with this object as its listener. Parsed objects come back through onTagParsed and are cached,
 * while failures come back through onParsingError and are reported to the cache manager.
 */
package com.peltabex.mediation.api.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.caching.vast.CacheableVastObjectFactory;
import com.peltabex.mediation.caching.vast.ModelParsingInfo;
import com.peltabex.mediation.caching.vast.VastTagParserTask;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles the vast tag data of a response and hands the tags to the vast cache.
 */
public class VastTagHandler implements ResponseHandler, VastTagParserTask.Listener {
    private static final String TAG = "VastTagHandler";
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    public final VastCacheManager vastCacheManager;
    @NonNull
    private final API mApi;
    @NonNull
    private final ISessionTimestampProvider mSessionTimestampProvider;
    /**
     * Ids of adapters whose config marks them as VAST, filled by onPostHandle; only parameters
     * with these ids are parsed, and ids added for an earlier response still count for later ones.
     */
    private Set<Integer> vastProviderIds = new HashSet<>();
    /**
     * Subset of the VAST ids whose config asks for schema validation, copied into each
     * ModelParsingInfo.
     */
    private Set<Integer> providerIdsThatShouldValidateSchema = new HashSet<>();

    public VastTagHandler(@NonNull ActivityProvider activityProvider, @NonNull VastCacheManager vastCacheManager, @NonNull API api, @NonNull ISessionTimestampProvider sessionTimestampProvider) {
        mActivityProvider = activityProvider;
        this.vastCacheManager = vastCacheManager;
        mApi = api;
        mSessionTimestampProvider = sessionTimestampProvider;
    }

    @Override
    public boolean handleResponse(@NonNull final Response r) {
        // Returns true if either VAST field was present, so a response carrying only one of them
        // still counts as handled.
        boolean handled = false;
        if (r.vastCacheConfig != null) {
            vastCacheManager.setVastCacheConfig(r.vastCacheConfig);
            handled = true;
        }
        if (r.vastPriorityList != null) {
            vastCacheManager.setPriorityList(r.vastPriorityList);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onParsingError(int errorCode, int errorSubCode, ModelParsingInfo model) {
        URL vastUrl = null;
        // xmlOrUrl may hold inline XML instead of a URL, so a URL is passed only when URLUtil
        // accepts the string; otherwise, or when the URL constructor rejects it, null is passed.
        try {
            if (URLUtil.isValidUrl(model.xmlOrUrl)) {
                vastUrl = new URL(model.xmlOrUrl);
            }
        } catch (MalformedURLException mue) {
            vastUrl = null;
        }
        vastCacheManager.onVastProcessingError(model.providerId, errorCode, errorSubCode, vastUrl, model.campaignId, model.serveId);
        FuseLog.w(TAG, "Vast parsing error: " + errorCode + " " + model);
    }

    @Override
    public void onPostHandle(@NonNull Response r) {
        // Configs are processed before parameters so the id sets and download limits exist for the
        // lookups in the loop below.
        if (r.adAdapterConfigs != null && r.adAdapterConfigs.length > 0) {
            for (AdAdapterConfig c : r.adAdapterConfigs) {
                if (c.isVast) {
                    vastProviderIds.add(c.id);
                    if (c.shouldValidateSchema) {
                        providerIdsThatShouldValidateSchema.add(c.id);
                    }
                    vastCacheManager.setProviderDownloadTimeLimit(c.id, c.vastCacheTimeout);
                    if (!StringUtil.isNullOrEmpty(c.maxVastFileSize)) {
                        try {
                            // The size is a decimal count of megabytes scaled by one million, e.g.
                            // "2.5" becomes 2,500,000 bytes; an unparseable value leaves the
                            // provider's limit unset.
                            float fileSizeMb = Float.parseFloat(c.maxVastFileSize);
                            vastCacheManager.setProviderMaxFileSize(c.id, (long) (1E06F * fileSizeMb));
                        } catch (NumberFormatException nfe) {
                            // Ignore this exception, and don't store value for the provider's max file size.
                        }
                    }
                }
            }
        }
        List<ModelParsingInfo> vastProviderResponseData = new ArrayList<>();
        for (AdAdapterParameters adAdapterParameters : r.adAdapterParameters) {
            if (!vastProviderIds.contains(adAdapterParameters.id)) {
                continue;
            }

            String xmlOrUrl = adAdapterParameters.values.get("script");
            if (xmlOrUrl == null) {
                continue;
            }

            String serveId = adAdapterParameters.values.get("serve_id");
            Integer campaignId = null;
            // Integer.parseInt also throws NumberFormatException for null, so a missing or
            // non-numeric campaign_id, ttl_s or cb_ms falls back to null, null or -1.
            try {
                campaignId = Integer.parseInt(adAdapterParameters.values.get("campaign_id"));
            } catch (NumberFormatException nfe) {
                campaignId = null;
            }
            Integer ttlSeconds = null;
            try {
                ttlSeconds = Integer.parseInt(adAdapterParameters.values.get("ttl_s"));
            } catch (NumberFormatException nfe) {
                ttlSeconds = null;
            }
            boolean shouldValidateSchema = providerIdsThatShouldValidateSchema.contains(adAdapterParameters.id);
            long vastDownloadTimeLimit = vastCacheManager.getProviderDownloadTimeLimit(adAdapterParameters.id);
            // Only the exact string "1" marks a post-roll; any other value or a missing key gives
            // false.
            boolean isPostRoll = "1".equals(adAdapterParameters.values.get("postroll"));
            String postRollXmlOrUrl = adAdapterParameters.endCard.get("script");
            String ctaText = adAdapterParameters.values.get("cta");
            int callToActionDelay = -1;
            try {
                callToActionDelay = Integer.parseInt(adAdapterParameters.values.get("cb_ms"));
            } catch (NumberFormatException nfe) {
                callToActionDelay = -1;
            }
            vastProviderResponseData.add(new ModelParsingInfo(
                    adAdapterParameters.id,
                    xmlOrUrl,
                    shouldValidateSchema,
                    serveId,
                    campaignId,
                    ttlSeconds,
                    isPostRoll,
                    postRollXmlOrUrl,
                    ctaText,
                    callToActionDelay,
                    vastDownloadTimeLimit));

            // Elapsed time since the session started, e.g. a current time of 10,000 ms and a
            // session start of 4,000 ms reports 6,000 ms.
            long timeSinceSessionStartMs = new Date().getTime() - mSessionTimestampProvider.getSessionTimestampMS();
            mApi.reportAdBodyReceived(adAdapterParameters.id, serveId, campaignId, timeSinceSessionStartMs, null);
        }

        if (vastProviderResponseData.size() > 0) {
            Activity activity = mActivityProvider.get();
            VastTagParserTask parserTask = new VastTagParserTask(activity, new CacheableVastObjectFactory(new DefaultMediaPicker(activity)), this);
            // doInBackground is called directly on the current thread, with this object as the
            // listener that receives the parsed tags and errors.
            parserTask.doInBackground(vastProviderResponseData);
        }
    }

    @Override
    public void onTagParsed(CacheableVastObject cvo) {
        vastCacheManager.addVastCacheObject(cvo);
    }

}
