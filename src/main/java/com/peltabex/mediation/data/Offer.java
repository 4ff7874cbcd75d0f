package com.peltabex.mediation.data;

/**
 * An offer a zone can show: an in-app purchase or virtual goods. Offer-based networks read it;
 * the SDK only passes it on.
 */
public class Offer {
}
