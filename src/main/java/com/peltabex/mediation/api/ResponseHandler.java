package com.peltabex.mediation.api;

import android.support.annotation.NonNull;

/**
 * Registered with the API to see every server reply: handleResponse first, then onPostHandle once
 * all handlers have handled it.
 */
public interface ResponseHandler {
    boolean handleResponse(@NonNull Response response);

    void onPostHandle(@NonNull Response response);
}
