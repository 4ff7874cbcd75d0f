package com.peltabex.mediation.api;

/**
 * The server path that an action is sent to.
 */
public enum Endpoint {
    Default("api"),
    Analytics("analytics"),
    Data("data"),
    Ads("ads");

    public final String path;

    Endpoint(String path) {
        this.path = path;
    }
}
