/*
 * Runs the whole client-side flow once and prints each step. It starts Hubble, monitors an OkHttp
 * client for one domain, makes app calls, flushes the recorded metrics to the collector and reads
 * the callback result. It then shows the DNS resolver, routing of java.net.URL through OkHttp, and
 * a text title item. The printed lines are the output; nothing is asserted.
 */
package example;

import android.content.Context;

import com.elrovio.widget.title.TextTitleItem;
import com.renvozo.hubble.Hubble;
import com.renvozo.hubble.HubbleOptions;
import com.renvozo.hubble.monitor.InterceptorChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * What an app does with Hubble. Robolectric stands in for the device, one MockWebServer for the
 * app's backend (its hosts resolve to this machine) and one for the vendor's collector.
 */
@RunWith(RobolectricTestRunner.class)
public class HubbleExample {

    @Test
    public void run() throws Exception {
        MockWebServer backend = new MockWebServer();
        MockWebServer collector = new MockWebServer();
        // One collector answer is queued, enough for a single upload batch.
        collector.enqueue(new MockResponse());
        Hubble.reportUrl = collector.url("/report").toString();

        Context app = RuntimeEnvironment.getApplication();
        // Reporting is turned on so flush may upload; the options also carry the cdn host as
        // excluded.
        Hubble.start(app, new HubbleOptions("shop", false, false).setReportEnabled(true)
                .setUid("u1").addExcludedHosts("cdn.shop.test"));
        Hubble.setAppKey("key-1");
        Hubble.setUserToken("token-1");
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        // Each result is kept as "code message" for printing.
        Hubble.setCallback((code, message) -> results.add(code + " " + message));

        // Every host resolves to loopback, and the one-second read timeout makes the unanswered
        // fourth call fail quickly.
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress()))
                .readTimeout(1, TimeUnit.SECONDS).build();
        Hubble.configureClient(client, new InterceptorChain(), "shop.test");
        // Answers are used in call order: 200 with a body, 404, 200 for the cdn call, then no
        // answer at all.
        backend.enqueue(new MockResponse().setBody("cart"));
        backend.enqueue(new MockResponse().setResponseCode(404));
        backend.enqueue(new MockResponse());
        backend.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // The last call times out with an IOException, which the chain, when it records the call,
        // maps to ERROR_TIMEOUT before rethrowing.
        for (String host : new String[]{"api.shop.test", "api.shop.test", "cdn.shop.test", "api.shop.test"}) {
            String url = "http://" + host + ":" + backend.getPort() + "/items";
            try {
                System.out.println("app call " + url + ": "
                        + client.newCall(new Request.Builder().url(url).build()).execute().code());
            } catch (IOException e) {
                // A failed call is printed instead of thrown, so the remaining calls still run.
                System.out.println("app call " + url + " failed: " + e);
            }
        }

        // Posts the recorded metrics, then prints the JSON body the collector got and the
        // callback's result.
        Hubble.flush();
        System.out.println("collector received: "
                + collector.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        System.out.println("callback: " + results.poll(5, TimeUnit.SECONDS));

        System.out.println("dns localhost: " + Hubble.createDnsResolver().lookup("localhost"));
        // From here on, java.net.URL connections are served by OkHttp, as the printed class name
        // shows.
        Hubble.replaceOkHttpUrlFactory();
        backend.enqueue(new MockResponse());
        HttpURLConnection connection = (HttpURLConnection) backend.url("/page").url().openConnection();
        System.out.println("java.net.URL call: " + connection.getResponseCode() + " through "
                + connection.getClass().getName());
        // An anonymous subclass is enough to build the item and read its TextView's text.
        System.out.println("title item: " + new TextTitleItem("Hubble") { }.getTextView(app).getText());
        backend.shutdown();
        collector.shutdown();
    }
}
