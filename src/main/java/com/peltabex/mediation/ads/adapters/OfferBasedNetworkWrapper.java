package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Offer;

import java.util.HashMap;

/**
 * A network that shows a zone's offers; loads and availability depend on the zone's in-app
 * purchase and virtual goods offers.
 */
public abstract class OfferBasedNetworkWrapper extends NetworkWrapper {
    public abstract void loadAd(@NonNull Activity lastActivity, @NonNull HashMap<String, String> params,
                                @Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);

    public abstract boolean isAdAvailable(@Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);
}
