package com.peltabex.mediation.ads.loading;

/**
 * A VAST error code and the time it was seen, in ms. Two equal code and time pairs count once in
 * a set.
 */
public class TimestampedVastError {
    public final int errorCode;
    public final long timestamp;

    public TimestampedVastError(int errorCode, long timestamp) {
        this.errorCode = errorCode;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TimestampedVastError)) {
            return false;
        }
        TimestampedVastError o = (TimestampedVastError) other;
        return errorCode == o.errorCode && timestamp == o.timestamp;
    }

    @Override
    public int hashCode() {
        return 31 * errorCode + (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        return errorCode + "@" + timestamp;
    }
}
