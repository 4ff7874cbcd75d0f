/*
 * Sends each server Action as a form POST on one background thread. The public methods only fill
 * an Action.Params and call send, which queues the action on the single-thread executor. There
 * each action gets the next counter value, and post encodes the params and reads the JSON reply
 * into a Response. On success, all handlers get handleResponse, then all get onPostHandle, and
 * finally the action's listener is called. On failure, only the listener hears of it, through a
 * FuseError chosen by the exception type. Handlers and listeners therefore always run on the
 * executor thread, never on the caller's.
 */
package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends Actions to the server, one at a time and in order, on a background thread. Each reply is
 * read into a Response and handed to every registered ResponseHandler (handleResponse, then
 * onPostHandle) and then to the action's listener, on that same thread.
 */
public class API {
    private static final String TAG = "API";
    /**
     * Applies to the connect and to each read. A stalled request holds the one worker thread, and
     * every queued action waits behind it.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Null when no address was given; otherwise ends in "/" so that an endpoint path can be
     * appended directly.
     */
    @Nullable
    private final String mBaseUrl;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    /**
     * Handlers can be added from the main thread while the worker iterates, and each loop in send
     * walks a snapshot taken when that loop starts.
     */
    private final List<ResponseHandler> mResponseHandlers = new CopyOnWriteArrayList<>();
    /**
     * With one thread, requests go out one at a time, in the order send was called.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only on the executor thread, so it needs no locking. The first action gets
     * 1, and after Integer.MAX_VALUE actions the increment wraps to negative.
     */
    private int mActionCounter = 0;

    /**
     * @param serverAddress the server's host and port, for example "127.0.0.1:8080"; with null,
     *                      every request fails as not connected.
     */
    public API(@Nullable String serverAddress, @NonNull DeviceInfo deviceInfo) {
        mBaseUrl = serverAddress == null ? null : (deviceInfo.useSSL() ? "https://" : "http://") + serverAddress + "/";
        mDeviceInfo = deviceInfo;
    }

    public void addResponseHandler(@NonNull ResponseHandler handler) {
        mResponseHandlers.add(handler);
    }

    public void startSession(@Nullable Action.ActionListener listener) {
        Action.Params params = new Action.Params();
        params.put("device_id", mDeviceInfo.getDeviceIdentifier());
        params.put("bundle", mDeviceInfo.getApplicationBundleName());
        params.put("app_name", mDeviceInfo.getAppName());
        params.put("app_version", mDeviceInfo.getGameVersion());
        // post sends this boolean as "true" or "false" through String.valueOf.
        params.put("tablet", mDeviceInfo.isTablet);
        params.put("connection", mDeviceInfo.getConnectionType().toJSONString());
        params.put("carrier", mDeviceInfo.getCarrierName());
        params.put("locale", mDeviceInfo.getLocaleLanguage());
        // The user agent is the only field here that is left out when null.
        putIfNotNull(params, "user_agent", mDeviceInfo.getUserAgent());
        send(new Action(ActionType.SESSION_START, params, listener));
    }

    public void suspendSession(@Nullable Action.ActionListener listener) {
        // Empty params give an empty request body.
        send(new Action(ActionType.SUSPEND_SESSION, new Action.Params(), listener));
    }

    /**
     * Location values that are null are left out of the request.
     */
    public void resumeSession(@Nullable Double latitude, @Nullable Double longitude, @Nullable Double accuracy,
                              @NonNull String adapterIds, @Nullable Action.ActionListener listener) {
        Action.Params params = new Action.Params();
        // Latitude and longitude are sent only as a pair: latitude 1.5 with a null longitude sends
        // neither. Accuracy is sent on its own.
        if (latitude != null && longitude != null) {
            params.put("lat", latitude);
            params.put("lon", longitude);
        }
        if (accuracy != null) {
            params.put("accuracy", accuracy);
        }
        // The caller passes a comma-joined list such as "1,2", or "-1" from AdBodyRequestManager
        // when no adapter needs content.
        params.put("adapter_ids", adapterIds);
        send(new Action(ActionType.RESUME_SESSION, params, listener));
    }

    public void requestAdBody(@NonNull String adapterIds, @Nullable Action.ActionListener listener) {
        Action.Params params = new Action.Params();
        params.put("adapter_ids", adapterIds);
        send(new Action(ActionType.REQUEST_AD_BODY, params, listener));
    }

    public void reportAdBodyReceived(int adapterId, @Nullable String serveId, @Nullable Integer campaignId, long timeMs,
                                     @Nullable Action.ActionListener listener) {
        Action.Params params = new Action.Params();
        params.put("adapter_id", adapterId);
        putIfNotNull(params, "serve_id", serveId);
        putIfNotNull(params, "campaign_id", campaignId);
        params.put("time_ms", timeMs);
        send(new Action(ActionType.FUSE_AD_NETWORK_BODY_RECEIVED, params, listener));
    }

    /**
     * Sent without a listener, so a failure here is only logged.
     */
    public void reportContentExpired(int adapterId, @Nullable String serveId, long timeExpired, long expiryTime) {
        Action.Params params = new Action.Params();
        params.put("adapter_id", adapterId);
        putIfNotNull(params, "serve_id", serveId);
        params.put("time_expired", timeExpired);
        params.put("expiry_time", expiryTime);
        send(new Action(ActionType.CONTENT_EXPIRED, params, null));
    }

    public void reportVastStatus(int providerId, @Nullable Long downloadTimestamp, long downloadDuration, float downloadFileSize,
                                 int status, int httpStatusCode, @NonNull String host, @NonNull String path,
                                 @Nullable Integer campaignId, @Nullable String crid) {
        Action.Params params = new Action.Params();
        params.put("adapter_id", providerId);
        putIfNotNull(params, "download_timestamp", downloadTimestamp);
        params.put("download_duration", downloadDuration);
        params.put("file_size", downloadFileSize);
        params.put("status", status);
        params.put("http_status", httpStatusCode);
        params.put("host", host);
        params.put("path", path);
        putIfNotNull(params, "campaign_id", campaignId);
        putIfNotNull(params, "crid", crid);
        send(new Action(ActionType.VAST_STATUS, params, null));
    }

    /**
     * Has no listener either, so a failed init report is only logged.
     */
    public void reportAdapterInitFailed(@NonNull AdapterInitError error) {
        Action.Params params = new Action.Params();
        params.put("adapter_id", error.getAdapterId());
        params.put("class_name", error.getClassName());
        putIfNotNull(params, "sdk_version", error.getSdkVersion());
        params.put("keys", error.getKeys());
        putIfNotNull(params, "stack_trace", error.getStackTrace());
        params.put("error_timestamp", error.getTimestamp());
        send(new Action(ActionType.NETWORK_PROVIDER_INIT_FAILED, params, null));
    }

    /**
     * Stores the value as a String, so a campaign id of 42 is sent as "42". A null value leaves
     * the key out entirely, rather than sending an empty value.
     */
    private static void putIfNotNull(Action.Params params, String key, @Nullable Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
    }

    private void send(@NonNull final Action action) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The number is given when the action runs, not when it is queued, and the single
                // thread makes the two orders the same.
                action.setActionCounter(++mActionCounter);
                Response response = null;
                FuseError error = null;
                try {
                    // A missing address, a refused connection and a timeout all surface as
                    // IOException and become NOT_CONNECTED. A status other than 200 becomes
                    // REQUEST_FAILED, and a reply that is not a JSON object becomes BAD_DATA.
                    response = post(action);
                } catch (IOException e) {
                    FuseLog.w(TAG, "Request failed: " + action, e);
                    error = FuseError.NOT_CONNECTED;
                } catch (RequestFailedException e) {
                    FuseLog.w(TAG, "Request failed: " + action + " " + e.getMessage());
                    error = FuseError.REQUEST_FAILED;
                } catch (JSONException e) {
                    FuseLog.w(TAG, "Bad reply: " + action, e);
                    error = FuseError.BAD_DATA;
                }
                if (response != null) {
                    // Every handler's handleResponse finishes before any onPostHandle starts; the
                    // return values are ignored.
                    for (ResponseHandler handler : mResponseHandlers) {
                        handler.handleResponse(response);
                    }
                    for (ResponseHandler handler : mResponseHandlers) {
                        handler.onPostHandle(response);
                    }
                    if (action.listener != null) {
                        action.listener.onActionRequestCompleted(response);
                    }
                } else if (action.listener != null) {
                    action.listener.onActionRequestFailed(error);
                }
            }
        });
    }

    @NonNull
    private Response post(@NonNull Action action) throws IOException, RequestFailedException, JSONException {
        // Throwing IOException here maps to NOT_CONNECTED without opening a connection.
        if (mBaseUrl == null) {
            throw new IOException("No server address set");
        }
        // Builds a form body such as "adapter_id=3&serve_id=a+b" in the order the params map
        // iterates. Keys and values are URL-encoded as UTF-8, so a space becomes "+".
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : action.params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + action.getEndpoint().path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is written and its stream closed before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Only 200 passes; any other status, including other 2xx codes, throws.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RequestFailedException("HTTP " + status);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads to end of stream; a read of 8192 bytes always has room, so it returns at
                // least one byte or -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            // An empty body or one that is not a JSON object throws JSONException.
            return new Response(new JSONObject(reply.toString("UTF-8")));
        } finally {
            // Runs on success and on every exception above.
            connection.disconnect();
        }
    }

    /**
     * Its message, such as "HTTP 404", is what send logs.
     */
    private static class RequestFailedException extends Exception {
        RequestFailedException(String message) {
            super(message);
        }
    }
}
