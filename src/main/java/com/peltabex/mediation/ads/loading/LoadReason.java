package com.peltabex.mediation.ads.loading;

/**
 * Why an ad is loaded; each reason has its own load timeout.
 */
public enum LoadReason {
    /** The app asked for an ad to be ready ahead of showing. */
    Preload,
    /** The app asked to show an ad and none was ready. */
    Show,
    /** The SDK loads again on its own, after an ad was shown or its content expired. */
    Reload
}
