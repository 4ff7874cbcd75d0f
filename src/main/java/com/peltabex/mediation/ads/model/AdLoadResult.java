/*
 * Holds the outcome of one ad load attempt: whether an ad loaded, when the attempt started and how
 * long it took, an optional error, the load reason, the VAST errors gathered, and one
 * AdapterLoadResult per provider tried. The per-provider results are nested in both equals and
 * toString, so their own equality and text form feed into this class's.
 */
package com.peltabex.mediation.ads.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.loading.TimestampedVastError;

import java.util.Arrays;
import java.util.HashSet;

public class AdLoadResult {
    public final boolean adDidLoad;
    public final long startTime;
    public final long duration;
    @Nullable public final FuseCheckAdError error;

    @NonNull public final LoadReason loadReason;
    @NonNull public final AdapterLoadResult[] providerResults;

    @NonNull public final HashSet<TimestampedVastError> vastErrors;

    public AdLoadResult(boolean adDidLoad, long startTime, long duration, LoadReason loadReason, @Nullable FuseCheckAdError error,
						@NonNull HashSet<TimestampedVastError> vastErrors, AdapterLoadResult... providerResults) {
        this.adDidLoad = adDidLoad;
        this.startTime = startTime;
        this.duration = duration;
		this.loadReason = loadReason;
        this.error = error;
        this.vastErrors = vastErrors;
        // Passing null explicitly for the varargs becomes an empty array, so toString and equals
        // can iterate without a null check.
        this.providerResults = providerResults == null ? new AdapterLoadResult[0] : providerResults;
    }

    @Override public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof AdLoadResult) {
            AdLoadResult o = (AdLoadResult) other;
            // Only the load flag, error, provider results and VAST errors take part here;
            // startTime, duration and loadReason do not, and the error is compared by reference
            // rather than with equals.
            result = adDidLoad == o.adDidLoad && error == o.error && Arrays.equals(providerResults, o.providerResults) && vastErrors.equals(o.vastErrors);
        }
        return result;
    }

    @Override public String toString() {
        StringBuilder string = new StringBuilder("Result: ");
        if (adDidLoad) {
            string.append("Cached ");
        } else {
            string.append("Failed to Load with error: ").append(error).append(' ');
        }
        string.append("\nVast Errors: " + vastErrors);
        string.append("\n[\n");
        for (AdapterLoadResult result : providerResults) {
            string.append(result.toString()).append('\n');
        }
        string.append("]");
        return string.toString();
    }
}
