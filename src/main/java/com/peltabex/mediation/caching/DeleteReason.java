package com.peltabex.mediation.caching;

/**
 * Why the cache deleted a file.
 */
public enum DeleteReason {
    /** The file could not be used, for example its playback failed. */
    FAILURE,
    /** The space was needed for other files, or the sweep removed it. */
    Disk_Pressure
}
