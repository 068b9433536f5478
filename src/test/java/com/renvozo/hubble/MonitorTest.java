/*
 * Drives real OkHttp calls through Hubble's monitoring and uploads under Robolectric. One
 * MockWebServer plays the backend and one the collector at Hubble.reportUrl. The client resolves
 * every host to loopback, so made-up host names reach the backend while the interceptor still sees
 * the name. Each test starts Hubble with enabled, reporting options and queues every result code
 * the callback receives. Host patterns, registered chains and excluded hosts are static and
 * outlive a test, so each test uses its own host names.
 */
package com.renvozo.hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvozo.hubble.HubbleConstants.ErrorType;
import com.renvozo.hubble.HubbleConstants.ResultCode;
import com.renvozo.hubble.monitor.InterceptorChain;
import com.renvozo.hubble.util.NetworkUtils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private final MockWebServer backend = new MockWebServer();
    private final MockWebServer collector = new MockWebServer();
    /**
     * Filled on OkHttp's threads and polled with a timeout, since uploads finish asynchronously.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a new test instance per method, so each test gets a client with no interceptors
     * yet.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress())).build();
    private HubbleOptions options;

    @Before
    public void setUp() throws IOException {
        collector.start();
        // Set before start, so every flush in the test posts to this collector.
        Hubble.reportUrl = collector.url("/report").toString();
        options = new HubbleOptions("app", false, false).setEnabled(true).setWifiOnly(false)
                .setReportEnabled(true).setUid("42").setChannel("store");
        Hubble.start(RuntimeEnvironment.getApplication(), options);
        Hubble.setCallback((code, message) -> results.add(code));
    }

    @After
    public void tearDown() throws IOException {
        backend.shutdown();
        collector.shutdown();
    }

    private void call(String host) throws IOException {
        // Each call queues its own 404 so the backend always has an answer; the response is closed
        // unread.
        backend.enqueue(new MockResponse().setResponseCode(404));
        client.newCall(new Request.Builder().url("http://" + host + ":" + backend.getPort() + "/p").build())
                .execute().close();
    }

    @Test
    public void configureClientRecordsFilteredCalls() throws Exception {
        InterceptorChain chain = new InterceptorChain();
        Hubble.configureClient(client, chain, "monitor.test");
        // Configuring the same chain twice must still leave it in the client only once.
        Hubble.configureClient(client, chain, "monitor.test");
        assertEquals(1, Collections.frequency(client.interceptors(), chain));
        // skip.monitor.test matches the pattern but is excluded, and other.test matches no
        // pattern, so only api.monitor.test is recorded.
        Hubble.addExcludedHosts("skip.monitor.test");
        call("api.monitor.test");
        call("skip.monitor.test");
        call("other.test");
        List<JSONObject> metrics = chain.takeMetrics();
        assertEquals(1, metrics.size());
        JSONObject metric = metrics.get(0);
        assertEquals(HubbleConstants.NETWORK_METRIC_TYPE, metric.getString("type"));
        assertEquals("api.monitor.test", metric.getString("host"));
        assertEquals("http://api.monitor.test:" + backend.getPort() + "/p", metric.getString("url"));
        assertEquals("GET", metric.getString("method"));
        // A 404 is recorded as a status, with ERROR_NONE, not as an error.
        assertEquals(404, metric.getInt("code"));
        assertEquals(ErrorType.ERROR_NONE, metric.getInt("error"));
        // Loopback calls can take under a millisecond, so a duration of 0 is allowed.
        assertTrue(metric.getLong("duration") >= 0);
    }

    @Test
    public void applyHostFilterRecordsFailedCall() throws Exception {
        Hubble.applyHostFilter(client, "fail.test");
        // The second call finds the chain the first one installed, so the client keeps one
        // interceptor.
        Hubble.applyHostFilter(client, "fail.test");
        assertEquals(1, client.interceptors().size());
        // The server drops the connection, so execute throws; the chain records code 0 with
        // ERROR_NETWORK before rethrowing.
        backend.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        try {
            call("fail.test");
            fail();
        } catch (IOException expected) {
        }
        JSONObject metric = ((InterceptorChain) client.interceptors().get(0)).takeMetrics().get(0);
        assertEquals(0, metric.getInt("code"));
        assertEquals(ErrorType.ERROR_NETWORK, metric.getInt("error"));
    }

    @Test
    public void hostRules() {
        Hubble.addFilters("rules.test");
        assertTrue(Hubble.isHostFiltered("rules.test"));
        assertTrue(Hubble.isHostFiltered("a.rules.test"));
        // Neither a name without the dot before the pattern nor a longer name that merely contains
        // it matches.
        assertFalse(Hubble.isHostFiltered("badrules.test"));
        assertFalse(Hubble.isHostFiltered("rules.test.org"));
        Hubble.addExcludedHosts("x.rules.test", "cdn.acme.com");
        // Adding the same host through Hubble and the options leaves one entry, and the test
        // expects a host that no filter pattern covers to be kept out of the list.
        options.addExcludedHosts("x.rules.test");
        assertEquals(1, Collections.frequency(NetworkUtils.excludedHosts, "x.rules.test"));
        assertFalse(NetworkUtils.excludedHosts.contains("cdn.acme.com"));
    }

    @Test
    public void flushUploadsInBatches() throws Exception {
        Hubble.setAppKey("key");
        Hubble.setUserToken("token");
        Hubble.configureClient(client, new InterceptorChain(), "upload.test");
        // MAX_BATCH_SIZE + 1 calls give one full batch and one batch of a single metric.
        for (int i = 0; i <= HubbleConstants.MAX_BATCH_SIZE; i++) {
            call("upload.test");
        }
        // One collector answer is queued for each batch.
        collector.enqueue(new MockResponse());
        collector.enqueue(new MockResponse());
        Hubble.flush();
        JSONObject first = takeUpload();
        JSONObject second = takeUpload();
        assertEquals("app", first.getString("appName"));
        assertEquals("key", first.getString("appKey"));
        assertEquals("token", first.getString("token"));
        assertEquals("42", first.getString("uid"));
        assertEquals("store", first.getString("channel"));
        assertEquals(HubbleOptions.SDK_VERSION, first.getString("sdkVersion"));
        // The two uploads may arrive in either order, so sizes are checked by their maximum and
        // sum.
        int a = first.getJSONArray("metrics").length();
        int b = second.getJSONArray("metrics").length();
        assertEquals(HubbleConstants.MAX_BATCH_SIZE, Math.max(a, b));
        assertEquals(HubbleConstants.MAX_BATCH_SIZE + 1, a + b);
        assertEquals(ResultCode.RESULT_SUCCESS, (int) results.poll(5, TimeUnit.SECONDS));
        assertEquals(ResultCode.RESULT_SUCCESS, (int) results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void flushWaitsForReportingAndWifiAndAppliesRates() throws Exception {
        Hubble.configureClient(client, new InterceptorChain(), "wait.test", "drop.test");
        // Recorded now and held in the chain while the next flushes are blocked.
        call("wait.test");
        // With reporting off, flush returns before taking any metrics.
        Hubble.setReportingEnabled(false);
        assertFalse(Hubble.isUploadEnabled());
        Hubble.flush();
        Hubble.setReportingEnabled(true);
        // Wi-Fi only is on, and the default active network here is not Wi-Fi, so uploads stay
        // blocked.
        options.setWifiOnly(true);
        assertFalse(Hubble.isUploadEnabled());
        Hubble.flush();
        // A connected Wi-Fi active network unblocks uploads.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Hubble.isUploadEnabled());
        // Neither blocked flush reached the collector.
        assertEquals(0, collector.getRequestCount());

        // drop.test's rate is given as a URL, and the test expects its metric to be dropped; rate
        // 1 keeps every wait.test metric.
        Hubble.setUploadRate("http://drop.test/p", 0);
        Hubble.setUploadRate("wait.test", 1);
        call("drop.test");
        // The collector takes the body but answers 500, which the callback receives as
        // RESULT_FAILURE.
        collector.enqueue(new MockResponse().setResponseCode(500));
        Hubble.flush();
        // Only the held wait.test metric is left after sampling.
        JSONArray metrics = takeUpload().getJSONArray("metrics");
        assertEquals(1, metrics.length());
        assertEquals("wait.test", metrics.getJSONObject(0).getString("host"));
        assertEquals(ResultCode.RESULT_FAILURE, (int) results.poll(5, TimeUnit.SECONDS));

        // With the collector down, the upload can't connect and onFailure reports RESULT_FAILURE.
        collector.shutdown();
        call("wait.test");
        Hubble.flush();
        assertEquals(ResultCode.RESULT_FAILURE, (int) results.poll(5, TimeUnit.SECONDS));
        // The static Wi-Fi switch is reset for later tests.
        options.setWifiOnly(false);
    }

    private JSONObject takeUpload() throws Exception {
        // Waits up to five seconds, since uploads are sent asynchronously.
        RecordedRequest request = collector.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        return new JSONObject(request.getBody().readUtf8());
    }
}
