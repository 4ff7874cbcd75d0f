package com.peltabex.mediation.ads.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Why one provider failed to load an ad.
 */
public class AdapterLoadError {
    @NonNull
    public final Type type;
    @Nullable
    public final String message;

    public AdapterLoadError(@NonNull Type type, @Nullable String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdapterLoadError)) {
            return false;
        }
        AdapterLoadError o = (AdapterLoadError) other;
        return type == o.type && (message == null ? o.message == null : message.equals(o.message));
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + (message == null ? 0 : message.hashCode());
    }

    @Override
    public String toString() {
        return type.name() + ": " + message;
    }

    public enum Type {
        /** No foreground Activity to load with. */
        PROVIDER_NO_ACTIVITY,
        /** The network had no ad, or the parameters were expired or consumed. */
        PROVIDER_NO_FILL,
        /** The adapter or the network's SDK failed. */
        PROVIDER_ADAPTER_ERROR,
        /** The network refused the request's parameters. */
        INVALID_PARAMETERS,
        /** The network did not answer in time. */
        PROVIDER_TIMED_OUT,
        /** Any other failure the network reported. */
        PROVIDER_UNDEFINED
    }
}
