package com.peltabex.mediation.ads;

/**
 * Why an adapter could not show its ad.
 */
public enum AdDisplayError {
    /** The network reported no ad available, or failed to show it. */
    NetworkError,
    /** The adapter failed in an unexpected way while showing. */
    UnexpectedError
}
