package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One VAST entry of a server reply, as VastTagHandler hands it to the parser.
 */
public class ModelParsingInfo {
    public final int providerId;
    /** The VAST XML itself, or the URL it is fetched from. */
    @NonNull
    public final String xmlOrUrl;
    public final boolean shouldValidateSchema;
    @Nullable
    public final String serveId;
    @Nullable
    public final Integer campaignId;
    @Nullable
    public final Integer ttlSeconds;
    public final boolean isPostRoll;
    @Nullable
    public final String postRollXmlOrUrl;
    @Nullable
    public final String ctaText;
    /** Delay in ms before the call to action shows, -1 when none. */
    public final int callToActionDelay;
    /** Time allowed to fetch the VAST XML and its video, in ms (0: no limit). */
    public final long downloadTimeLimit;

    public ModelParsingInfo(int providerId, @NonNull String xmlOrUrl, boolean shouldValidateSchema, @Nullable String serveId,
                            @Nullable Integer campaignId, @Nullable Integer ttlSeconds, boolean isPostRoll,
                            @Nullable String postRollXmlOrUrl, @Nullable String ctaText, int callToActionDelay,
                            long downloadTimeLimit) {
        this.providerId = providerId;
        this.xmlOrUrl = xmlOrUrl;
        this.shouldValidateSchema = shouldValidateSchema;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.ttlSeconds = ttlSeconds;
        this.isPostRoll = isPostRoll;
        this.postRollXmlOrUrl = postRollXmlOrUrl;
        this.ctaText = ctaText;
        this.callToActionDelay = callToActionDelay;
        this.downloadTimeLimit = downloadTimeLimit;
    }

    @Override
    public String toString() {
        return "ModelParsingInfo{providerId=" + providerId
                + ", xmlOrUrl='" + xmlOrUrl + '\''
                + ", shouldValidateSchema=" + shouldValidateSchema
                + ", serveId='" + serveId + '\''
                + ", campaignId=" + campaignId
                + ", ttlSeconds=" + ttlSeconds
                + ", isPostRoll=" + isPostRoll
                + ", postRollXmlOrUrl='" + postRollXmlOrUrl + '\''
                + ", ctaText='" + ctaText + '\''
                + ", callToActionDelay=" + callToActionDelay
                + ", downloadTimeLimit=" + downloadTimeLimit
                + '}';
    }
}
