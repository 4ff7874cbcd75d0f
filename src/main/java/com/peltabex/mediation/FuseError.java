package com.peltabex.mediation;

/**
 * Why a request to the server failed.
 */
public enum FuseError {
    /** The server could not be reached. */
    NOT_CONNECTED,
    /** The server answered with an HTTP error status. */
    REQUEST_FAILED,
    /** The reply could not be read. */
    BAD_DATA,
    UNDEFINED
}
