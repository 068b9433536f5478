/*
 * Runs as an OkHttp application interceptor and appends one JSON metric per monitored call, with
 * its status or error and its duration. A call is monitored only while Hubble tracks, its host
 * matches a HostFilter pattern and the host is not in the excluded list; other calls pass straight
 * through. The engine's flush drains the list through takeMetrics. record and takeMetrics share
 * this object's lock, since calls record on OkHttp threads while flush runs on another.
 */
package com.renvozo.hubble.monitor;

import com.renvozo.hubble.Hubble;
import com.renvozo.hubble.HubbleConstants;
import com.renvozo.hubble.HubbleConstants.ErrorType;
import com.renvozo.hubble.model.NetworkErrorResult;
import com.renvozo.hubble.util.HubbleLogger;
import com.renvozo.hubble.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Records one metric for each call to a filtered, not excluded host while Hubble is tracking.
 * The engine takes the recorded metrics at flush.
 */
public class InterceptorChain implements Interceptor {

    private final List<JSONObject> metrics = new ArrayList<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String host = request.url().host();
        if (!Hubble.isTracking() || !HostFilter.isFiltered(host)
                || NetworkUtils.excludedHosts.contains(host)) {
            return chain.proceed(request);
        }
        // Timing covers everything below this interceptor, including connecting and OkHttp's own
        // retries and redirects.
        long start = System.currentTimeMillis();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            NetworkErrorResult result = ErrorMapper.getInstance().mapError(e);
            record(request, host, 0, result.getErrorType(), result.getMessage(), start);
            throw e;
        }
        // Any HTTP status, 404 included, is recorded as ERROR_NONE; the response goes back to the
        // app unread.
        record(request, host, response.code(), ErrorType.ERROR_NONE, response.message(), start);
        return response;
    }

    private synchronized void record(Request request, String host, int code, int error,
                                     String message, long start) {
        try {
            metrics.add(new JSONObject()
                    .put("type", HubbleConstants.NETWORK_METRIC_TYPE)
                    .put("category", HubbleConstants.NETWORK_CATEGORY)
                    .put("host", host)
                    .put("url", request.url().toString())
                    .put("method", request.method())
                    .put("code", code)
                    .put("error", error)
                    .put("message", message)
                    .put("duration", System.currentTimeMillis() - start));
        } catch (JSONException e) {
            HubbleLogger.getInstance().error("record errors.", e);
        }
    }

    /**
     * @return the metrics recorded since the last call, which are removed from this chain
     */
    public synchronized List<JSONObject> takeMetrics() {
        // Copying and clearing under the lock puts a metric recorded meanwhile in this batch or
        // the next, never in neither.
        List<JSONObject> taken = new ArrayList<>(metrics);
        metrics.clear();
        return taken;
    }
}
