/*
 * Holds Hubble's started state and upload identity, installs an InterceptorChain into monitored
 * OkHttp clients, and sends what the chains recorded to the report URL. configureClient or
 * applyHostFilter adds host patterns to HostFilter and registers the chain in one static list
 * shared by all clients. The chain then records while isTracking holds. flush empties every
 * registered chain, drops metrics by the per-host upload rates, and posts the rest in batches of
 * at most MAX_BATCH_SIZE. Each batch's result reaches the static callback asynchronously. Uploads
 * need start first, because isTracking requires the started flag that start sets after the
 * options.
 */
package com.renvozo.hubble;

import com.renvozo.hubble.HubbleConstants.ResultCode;
import com.renvozo.hubble.monitor.HostFilter;
import com.renvozo.hubble.monitor.InterceptorChain;
import com.renvozo.hubble.monitor.UploadRateRule;
import com.renvozo.hubble.util.HubbleLogger;
import com.renvozo.hubble.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the started options and the monitored clients' chains, and uploads what the chains
 * recorded to {@link Hubble#reportUrl} on flush.
 */
class HubbleEngine {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Every chain ever configured, whatever its client; copy-on-write, so flush can iterate while
     * another thread configures a client.
     */
    private static final List<InterceptorChain> chains = new CopyOnWriteArrayList<>();

    /**
     * Used only for uploads; the first flush that passes its checks builds it, and a client
     * already set here is kept as is.
     */
    static OkHttpClient okHttpClient;
    static volatile HubbleCallback callback;
    /**
     * Keyed by the metric's host string; a host without a rule uploads every metric.
     */
    static final Map<String, UploadRateRule> uploadRates = new ConcurrentHashMap<>();

    private volatile HubbleOptions options;
    private volatile boolean started;
    private volatile String appKey;
    private volatile String userToken;

    /**
     * Options are written before the volatile started flag, so a thread that reads started as true
     * also sees these options.
     */
    void start(HubbleOptions options) {
        this.options = options;
        started = true;
    }

    /**
     * Needs both start and the global switches, so turning a switch off stops recording at once.
     */
    boolean isTracking() {
        return started && isAvailable();
    }

    HubbleOptions getOptions() {
        return options;
    }

    int getVersion() {
        return HubbleConstants.VERSION_CODE;
    }

    static boolean isAvailable() {
        return Hubble.sdkEnabled && HubbleOptions.isEnabled();
    }

    void setUserToken(String token) {
        userToken = token;
    }

    void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Before start there are no options, so the call has no effect and is not remembered for
     * later.
     */
    void setReportingEnabled(boolean enable) {
        if (options != null) {
            options.setReportEnabled(enable);
        }
    }

    /**
     * Filters the patterns' hosts and puts the chain once into the client's interceptors, which
     * OkHttpClient keeps in a final field.
     */
    static void configureClient(OkHttpClient client, InterceptorChain chain, String... patterns) {
        // Patterns are added even when the chain is already installed, so a repeat call still
        // widens the filter.
        HostFilter.addHosts(patterns);
        if (!chains.contains(chain)) {
            chains.add(chain);
        }
        // The chain is already in this client, so adding it again would make it run twice per
        // call.
        if (client.interceptors().contains(chain)) {
            return;
        }
        try {
            // The client's list is unmodifiable, so a copy gets the chain, placed after the app's
            // own interceptors.
            List<Interceptor> interceptors = new ArrayList<>(client.interceptors());
            interceptors.add(chain);
            // If this fails, for instance because the field is absent, the error is only logged:
            // the chain stays registered but the client's calls are not seen.
            Field field = OkHttpClient.class.getDeclaredField("interceptors");
            field.setAccessible(true);
            field.set(client, Collections.unmodifiableList(interceptors));
        } catch (Exception ex) {
            HubbleLogger.getInstance().error("configureClient errors.", ex);
        }
    }

    static void applyHostFilter(OkHttpClient client, String... patterns) {
        // The last InterceptorChain already in the client is reused, so calling twice leaves a
        // single chain.
        InterceptorChain chain = new InterceptorChain();
        for (Interceptor interceptor : client.interceptors()) {
            if (interceptor instanceof InterceptorChain) {
                chain = (InterceptorChain) interceptor;
            }
        }
        configureClient(client, chain, patterns);
    }

    void flush() {
        // Returns before taking any metrics, so while tracking is off or uploads are blocked the
        // metrics stay in their chains for a later flush.
        if (!isTracking() || !NetworkUtils.isUploadAllowed()) {
            return;
        }
        List<JSONObject> metrics = new ArrayList<>();
        for (InterceptorChain chain : chains) {
            for (JSONObject metric : chain.takeMetrics()) {
                UploadRateRule rule = uploadRates.get(metric.optString("host"));
                // The draw is made per metric: with rate 0.25 about one metric in four for that
                // host is kept, and the rest are lost.
                if (rule == null || rule.isSampled()) {
                    metrics.add(metric);
                }
            }
        }
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(HubbleConstants.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(HubbleConstants.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();
        }
        // With MAX_BATCH_SIZE of N and N+1 metrics, i takes 0 and N, giving batches of N and 1; no
        // metrics means no upload and no callback.
        for (int i = 0; i < metrics.size(); i += HubbleConstants.MAX_BATCH_SIZE) {
            upload(metrics.subList(i, Math.min(i + HubbleConstants.MAX_BATCH_SIZE, metrics.size())));
        }
    }

    private void upload(List<JSONObject> batch) {
        try {
            // Under org.json's put, a null appKey, token or option value removes that key, so the
            // field is absent from the body, not null.
            JSONObject body = new JSONObject()
                    .put("appName", options.getAppName())
                    .put("appKey", appKey)
                    .put("token", userToken)
                    .put("uid", options.getUid())
                    .put("channel", options.getChannel())
                    .put("sdkVersion", HubbleOptions.SDK_VERSION)
                    .put("metrics", new JSONArray(batch));
            Request request = new Request.Builder().url(Hubble.reportUrl)
                    .post(RequestBody.create(JSON, body.toString())).build();
            // enqueue returns at once, so results come on OkHttp's threads, possibly out of batch
            // order.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onResult(ResultCode.RESULT_FAILURE, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is never read; closing first frees the connection, and code and
                    // message stay readable.
                    response.close();
                    // Only 2xx statuses succeed; a 500 reports RESULT_FAILURE with a message
                    // starting "500 ".
                    onResult(response.isSuccessful() ? ResultCode.RESULT_SUCCESS
                            : ResultCode.RESULT_FAILURE, response.code() + " " + response.message());
                }
            });
        } catch (JSONException e) {
            // Only this batch is dropped; the loop in flush still sends the later ones.
            HubbleLogger.getInstance().error("upload errors.", e);
        }
    }

    private static void onResult(int code, String message) {
        // Read once, so a concurrent change of the callback can't slip in between the check and
        // the call.
        HubbleCallback result = callback;
        if (result != null) {
            result.onResult(code, message);
        }
    }
}
