package com.peltabex.mediation.ads.model;

/**
 * Why a zone's ad load, over its whole waterfall, ended without an ad.
 */
public enum FuseCheckAdError {
    /** The zone's waterfall holds no adapter of this session. */
    NO_ADAPTERS,
    /** Every adapter in the waterfall failed to load. */
    NO_FILL,
    /** The load ran past its timeout. */
    TIMED_OUT
}
