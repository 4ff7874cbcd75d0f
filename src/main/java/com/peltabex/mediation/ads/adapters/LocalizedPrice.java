package com.peltabex.mediation.ads.adapters;

import android.support.annotation.NonNull;

import com.peltabex.mediation.util.InAppBillingConnection;

/**
 * A network that shows prices localized by the app store; AdAdapterFactory hands it the billing
 * connection.
 */
public interface LocalizedPrice {
    void injectIAPBillingConnection(@NonNull InAppBillingConnection connection);
}
