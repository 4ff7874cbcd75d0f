package com.peltabex.mediation.util;

/**
 * Gives the time in milliseconds at which the current session started or last resumed.
 */
public interface ISessionTimestampProvider {
    long getSessionTimestampMS();
}
