/*
 * Represents one request to the server: an ActionType, a parameter map and an optional listener
 * for the response. The constructor writes the action's numeric value into the params, and also
 * the current time unless a timestamp is already there. setActionCounter adds an id afterwards.
 * Params turns typed values into strings, and ActionListener hands a caller-supplied object back
 * to its callbacks.
 */
package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;

import java.util.Date;
import java.util.HashMap;

public class Action {
    @NonNull public final ActionType actionType;
    @NonNull public final Params params;
    @Nullable public final ActionListener listener;

    public Action(@NonNull final ActionType actionType, @NonNull final Params params) {
        this(actionType, params, null);
    }

    /**
     * The given Params object is stored and modified in place, so the caller's map gains these
     * keys too.
     */
    public Action(@NonNull final ActionType actionType, @NonNull final Params params, @Nullable final ActionListener listener) {
        this.actionType = actionType;
        this.params = params;
        // value() returns an int, so the int overload of Params.put runs and stores it as a
        // string; for example, ANALYTICS becomes "5".
        this.params.put("action", actionType.value());
        // A timestamp supplied by the caller is kept. A missing key, or a key mapped to null, gets
        // the current time in milliseconds, stored as a string.
        if (params.get("timestamp") == null ){
            this.params.put("timestamp", new Date().getTime());
        }
        this.listener = listener;
    }

    public Endpoint getEndpoint() {
        return actionType.endpoint;
    }

    public boolean isQueueable() { return actionType.queueable; }

    public void setActionCounter( int id )
    {
        this.params.put("id", id);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Action{");
        sb.append("actionType=").append(actionType);
        sb.append(", params=").append(params);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Receives the outcome of an action request together with the object of type E
     * the listener was created with.
     *
     * @param <E> type of the object passed back to the callbacks
     */
    public static abstract class ActionListener<E> {
        private final E object;

        public ActionListener(final E object) {
            this.object = object;
        }

        public abstract void onActionRequestCompleted(E object, Response response);
        public abstract void onActionRequestFailed(E object, @NonNull FuseError error);

        /**
         * These final overloads are the entry points for callers; they pass along the object given
         * at construction.
         */
        public final void onActionRequestCompleted(Response response){
            this.onActionRequestCompleted(object, response);
        }

        public final void onActionRequestFailed(@Nullable FuseError error){
            // A null error becomes FuseError.UNDEFINED, so implementations of the abstract
            // callback receive a non-null error.
            this.onActionRequestFailed(object, error == null ? FuseError.UNDEFINED : error);
        }
    }

    /**
     * Every typed put turns its value into a string before storing it: booleans become "1" or "0",
     * dates their epoch milliseconds, and numbers their String.valueOf text, so put("x", 2.5f)
     * stores "2.5". Boxed overloads unbox first, so a null Boolean or Integer throws
     * NullPointerException. Values of other types go through HashMap.put unchanged.
     */
    public static class Params extends HashMap<String, Object> {
        public Object put(final String key, final boolean value) {
            return put(key, value ? "1" : "0");
        }

        public Object put(final String key, final Boolean value) {
            return put(key, value.booleanValue());
        }

        public Object put(final String key, final Date value) {
            return put(key, String.valueOf(value.getTime()));
        }

        public Object put(final String key, final Double value) {
            return put(key, value.doubleValue());
        }

        public Object put(final String key, final double value) {
            return put(key, String.valueOf(value));
        }

        public Object put(final String key, final Float value) {
            return put(key, value.floatValue());
        }

        public Object put(final String key, final float value) {
            return put(key, String.valueOf(value));
        }

        public Object put(final String key, final Integer value) {
            return put(key, value.intValue());
        }

        public Object put(final String key, final int value) {
            return put(key, String.valueOf(value));
        }

        public Object put(final String key, final Long value) {
            return put(key, value.longValue());
        }

        public Object put(final String key, final long value) {
            return put(key, String.valueOf(value));
        }
    }
}
