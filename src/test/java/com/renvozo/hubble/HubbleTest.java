/*
 * Exercises Hubble's static entry points under Robolectric: creating the engine under contention,
 * start and its validation, option rules, error mapping, the DNS resolver, routing URL connections
 * through OkHttp, and the log switches. Several of these set process-wide flags, so tests put them
 * back before ending to keep other tests independent.
 */
package com.renvozo.hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AndroidRuntimeException;

import com.renvozo.hubble.HubbleConstants.ErrorType;
import com.renvozo.hubble.exception.MissingNetPermissionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HubbleTest {

    @Test
    public void startKeepsOptionsAndRefusesEmptyName() throws Exception {
        // Clearing the stored engine makes getEngine create it again in this test.
        Field field = Hubble.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        final HubbleEngine[] engines = new HubbleEngine[2];
        Thread[] threads = new Thread[2];
        // While this thread holds the Hubble.class monitor, both threads can only reach BLOCKED on
        // it, so they are released together and race to create the engine; getting the same engine
        // back shows it is created once.
        synchronized (Hubble.class) {
            for (int i = 0; i < 2; i++) {
                final int n = i;
                threads[i] = new Thread(() -> engines[n] = Hubble.getEngine());
                threads[i].start();
            }
            for (Thread thread : threads) {
                while (thread.getState() != Thread.State.BLOCKED) Thread.yield();
            }
        }
        for (Thread thread : threads) thread.join();
        assertSame(engines[0], engines[1]);
        Context app = RuntimeEnvironment.getApplication();
        try {
            // An empty app name is refused with AndroidRuntimeException.
            Hubble.start(app, new HubbleOptions("", false, false));
            fail();
        } catch (AndroidRuntimeException expected) {
        }
        HubbleOptions options = new HubbleOptions("app", false, false).setEnabled(true);
        Hubble.start(app, options);
        assertSame(options, Hubble.getConfig());
        assertSame(app, Hubble.getContext());
        assertEquals(HubbleConstants.VERSION_CODE, Hubble.getVersion());
        assertTrue(Hubble.isTracking());
        // The enabled flag is read statically, so turning it off on these options stops tracking
        // everywhere; it is turned back on for later tests.
        options.setEnabled(false);
        assertFalse(Hubble.isAvailable());
        assertFalse(Hubble.isTracking());
        options.setEnabled(true);
    }

    @Test
    public void optionsApplyUidAndTimeoutRules() {
        HubbleOptions options = new HubbleOptions("app", false, false);
        // A uid of "0" comes back empty, while "7" is kept.
        assertEquals("", options.setUid("0").getUid());
        assertEquals("7", options.setUid("7").getUid());
        // A timeout of 30000 comes back as 60000, while 90000 is kept.
        assertEquals(60000, options.setTimeout(30000).getTimeout());
        assertEquals(90000, options.setTimeout(90000).getTimeout());
        try {
            // With the first constructor flag true, a uid of "-1" is refused.
            new HubbleOptions("app", true, false).setUid("-1");
            fail();
        } catch (AndroidRuntimeException expected) {
        } finally {
            // Runs in finally, so later tests start from options built with both flags false.
            new HubbleOptions("app", false, false);
        }
    }

    @Test
    public void mapNetworkErrorByType() {
        assertEquals(ErrorType.ERROR_TIMEOUT, Hubble.mapNetworkError(new SocketTimeoutException()).getErrorType());
        // Although it is an UnknownHostException, the permission exception maps to a security
        // error, matching ErrorMapper's order.
        assertEquals(ErrorType.ERROR_SECURITY, Hubble.mapNetworkError(new MissingNetPermissionException("x")).getErrorType());
        assertEquals(ErrorType.ERROR_SECURITY, Hubble.mapNetworkError(new SSLException("x")).getErrorType());
        assertEquals(ErrorType.ERROR_DNS, Hubble.mapNetworkError(new UnknownHostException("x")).getErrorType());
        assertEquals(ErrorType.ERROR_NETWORK, Hubble.mapNetworkError(new IOException("reset")).getErrorType());
        assertEquals("reset", Hubble.mapNetworkError(new IOException("reset")).getMessage());
    }

    @Test
    public void dnsResolverResolvesAndRefusesNull() throws UnknownHostException {
        // localhost resolves to at least one address; a null host is refused with
        // UnknownHostException.
        assertFalse(Hubble.createDnsResolver().lookup("localhost").isEmpty());
        try {
            Hubble.createDnsResolver().lookup(null);
            fail();
        } catch (UnknownHostException expected) {
        }
    }

    @Test
    public void urlCallsGoThroughOkHttp() throws IOException {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("hi"));
            // After this, URL.openConnection returns a connection from an okhttp3 class, and the
            // request still reaches the server exactly once.
            Hubble.replaceOkHttpUrlFactory();
            HttpURLConnection connection = (HttpURLConnection) server.url("/").url().openConnection();
            assertTrue(connection.getClass().getName().startsWith("okhttp3."));
            assertEquals(200, connection.getResponseCode());
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void loggerWritesOnlyWhenEnabled() {
        // With both switches off, nothing is written under the Hubble tag.
        new HubbleOptions().setVerbose(false).setLogEnabled(false);
        Hubble.setUploadRate("log.test", 0.5);
        assertTrue(ShadowLog.getLogsForTag("Hubble").isEmpty());
        // With logging on, the test expects setUploadRate to log its host and rate, followed by
        // the "dnsCatchException errors." message from replaceDnsResolver.
        new HubbleOptions().setLogEnabled(true);
        Hubble.setUploadRate("log.test", 0.5);
        Hubble.replaceDnsResolver();
        // The static switch is reset so later tests start with logging off.
        Hubble.logEnabled = false;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Hubble");
        assertEquals("setUploadRate log.test:0.5", logs.get(0).msg);
        assertEquals("dnsCatchException errors.", logs.get(1).msg);
    }
}
