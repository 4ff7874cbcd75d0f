package com.peltabex.mediation.caching;

/**
 * How the VAST video cache is sized and paced. new VastCacheConfig() holds the defaults; a server
 * reply can replace them.
 */
public class VastCacheConfig {
    /** Most bytes the cache may hold. */
    public long cacheSizeBytes = 100L * 1000 * 1000;
    /** How long a cached video stays fresh, in seconds. */
    public long ttl = 24 * 60 * 60;
    /** How many queued videos one processing turn downloads on wifi. */
    public int numCacheOnWifi = 3;
    /** How many queued videos one processing turn downloads on a cell connection. */
    public int numCacheOnCell = 1;
    /** Share of cacheSizeBytes past which the cleanup sweep deletes assets. */
    public float highDiskPressureThreshold = 0.8f;
}
