package com.peltabex.mediation.util;

/**
 * The app's connection to in-app billing, handed to networks that show localized prices. Billing
 * itself is the app store's; this SDK only passes the connection on.
 */
public class InAppBillingConnection {
}
