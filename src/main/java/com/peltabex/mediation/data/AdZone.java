package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A place in the app that shows ads: the order in which its adapters are tried and the offers it
 * can show.
 */
public class AdZone {
    @NonNull
    public final Waterfall waterfall;
    @Nullable
    public final Offer IAPOfferObject;
    @Nullable
    public final Offer virtualGoodsOfferObject;

    public AdZone(@NonNull Waterfall waterfall, @Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer) {
        this.waterfall = waterfall;
        this.IAPOfferObject = iapOffer;
        this.virtualGoodsOfferObject = virtualGoodsOffer;
    }

    /**
     * Adapter ids, the first tried first.
     */
    public static class Waterfall {
        @NonNull
        private final int[] orderedProviders;

        public Waterfall(@NonNull int... orderedProviders) {
            this.orderedProviders = orderedProviders;
        }

        @NonNull
        public int[] getOrderedProviders() {
            return orderedProviders;
        }
    }
}
