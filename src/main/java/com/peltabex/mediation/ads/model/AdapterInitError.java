/*
 * Captures why an ad adapter failed to initialise. It records the adapter's class name and id, an
 * optional SDK version, its key map flattened to a JSON string, and the creation time in whole
 * seconds. It also keeps the throwable's text and stack trace encoded as one Base64 line. The
 * constructor fixes every field, and the getters only read them.
 */
package com.peltabex.mediation.ads.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AdapterInitError {
    private final int adapterId;
    @NonNull private final String className;
    @NonNull private final String keys;
    private final long timestamp;
    @Nullable private final String sdkVersion;
    @Nullable private final String stackTrace;

    public AdapterInitError(@NonNull final String className, final int adapterId, @Nullable final String sdkVersion, @Nullable final HashMap<String, String> keys, @Nullable final Throwable throwable) {
        // Epoch milliseconds divided by 1000 with truncation, so 1,500,000,999 ms becomes
        // 1,500,000 seconds.
        timestamp = new Date().getTime()/1000L;
        this.className = className;
        this.adapterId = adapterId;
        this.sdkVersion = sdkVersion;

        // A null map is replaced by an empty one, so keys always holds a JSON object string, at
        // minimum an empty object.
        this.keys = new JSONObject(keys == null ? new HashMap<String, String>() : keys).toString();

        if (throwable == null) {
            // With no throwable the trace is an empty string rather than null.
            this.stackTrace = "";
        } else {
            // Base64-encoded stack trace on a single line
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(32000);
            final Base64OutputStream base64 = new Base64OutputStream(buffer, Base64.NO_WRAP);
            // Characters written to the PrintStream pass through the Base64 encoder and collect as
            // encoded text in the ByteArrayOutputStream, which starts with 32000 bytes of
            // capacity.
            final PrintStream out = new PrintStream(base64);
            try {
                out.println(throwable.toString());
                throwable.printStackTrace(out);
                // Closing writes the Base64 stream's last bytes and padding before the buffer is
                // read.
                out.close();
                this.stackTrace = buffer.toString();
            } finally {
                out.close();
            }
        }
    }

    public int getAdapterId() {
        return adapterId;
    }

    @NonNull
    public String getClassName() {
        return className;
    }

    @NonNull
    public String getKeys() {
        return keys;
    }

    @Nullable
    public String getSdkVersion() {
        return sdkVersion;
    }

    @Nullable
    public String getStackTrace() {
        return stackTrace;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
