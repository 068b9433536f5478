package com.renvozo.hubble;

import android.content.Context;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.renvozo.hubble.exception.MissingNetPermissionException;
import com.renvozo.hubble.model.NetworkErrorResult;
import com.renvozo.hubble.monitor.ErrorMapper;
import com.renvozo.hubble.monitor.HostFilter;
import com.renvozo.hubble.monitor.InterceptorChain;
import com.renvozo.hubble.monitor.UploadRateRule;
import com.renvozo.hubble.util.HubbleLogger;
import com.renvozo.hubble.util.NetworkUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * The entry of maat
 *
 */
public class Hubble {

    /**
     * Holds the application context only, so this static field keeps no Activity alive.
     */
    private static Context appContext;
    //Static runtime configurations
    public static volatile boolean sdkEnabled = true;
    public static boolean logEnabled = false;
    public static String reportUrl = "https://hubble.acme.com/report";



    private static volatile HubbleEngine instance = null;


    /**
     * Creates the shared engine on first use. Every entry point that calls this creates it, unlike
     * flush().
     */
    static HubbleEngine getEngine() {
        if (instance == null) {

            synchronized (Hubble.class) {
                if (instance == null) {
                    instance = new HubbleEngine();
                }
            }
        }
        return instance;
    }

    static HubbleEngine init(@NonNull Context ctx) {

        appContext = ctx.getApplicationContext();
        return getEngine();
    }

    /**
     * @return the version reported by the engine
     */
    public static int getVersion() {
        return getEngine().getVersion();
    }

    /**
     * Start maat with the given options
     */
    public static void start(@NonNull Context ctx, @NonNull HubbleOptions options) {
        // Both null and empty names throw before the context is stored or the engine is created.
        if (TextUtils.isEmpty(options.appName)) {
            throw new AndroidRuntimeException("maat app name is empty.");
        }
        init(ctx).start(options);
    }

    /**
     * Determine whether the SDK is in working state or Not
     */
    public static boolean isTracking() {
        return getEngine().isTracking();
    }

    /**
     * Obtain the current configuration
     *
     * @return HubbleOptions SDK configuration
     */
    public static HubbleOptions getConfig() {
        return getEngine().getOptions();
    }


    /**
     *  Get Context
     */
    public static Context getContext() {
        return appContext;
    }

    public static void configureClient(OkHttpClient client, InterceptorChain chain,
                                       String... patterns) {
        HubbleEngine.configureClient(client, chain, patterns);
    }

    public static void applyHostFilter(OkHttpClient client, String... patterns) {
        HubbleEngine.applyHostFilter(client, patterns);
    }

    /**
     * 该方法已经废弃，调用不再有任何效果
     *
     * @deprecated
     */
    @Deprecated
    public static void deprecatedNoOp(String... whiteList) {
    }



    /**
     * Determine whether this host is in the host filter.
     *
     * @param host the host to check
     * @return true if this host is filtered
     */
    public static boolean isHostFiltered(String host) {
        return HostFilter.isFiltered(host);
    }





    /**
     * Adds host names to the host filter
     *
     * @param hostnames the host names
     */
    public static void addFilters(String... hostnames) {
        HostFilter.addHosts(hostnames);
    }

    /**
     * Adds hosts to the excluded host list, skipping the vendor's own hosts
     *
     * @param hostnames the host names
     */
    public static void addExcludedHosts(String... hostnames) {
        if (hostnames != null) {
            if (hostnames.length > 0) {
                for (String host : hostnames) {
                    // Substring match: any host containing "acme" is skipped, not only exact
                    // matches.
                    if (!host.contains("acme") && !host.contains("acmevideo") && !host.contains("acmecam")) {
                        List<String> excludes = NetworkUtils.excludedHosts;
                        // Exact string comparison keeps the shared list free of duplicates across
                        // calls.
                        if (!excludes.contains(host)) {
                            excludes.add(host);
                        }
                    }
                }
            }
        }
    }

    /**
     * SDK是否可用
     */
    public static Boolean isAvailable() {
        return HubbleEngine.isAvailable();
    }

    /**
     * 判断当前是否可以上报数据
     */
    public static boolean isUploadEnabled() {
        return NetworkUtils.isUploadAllowed();
    }

    /**
     * Creates a {@link Dns} that resolves through {@link InetAddress#getAllByName(String)} and
     * turns system failures into {@link UnknownHostException}s.
     * @return  {@link Dns}
     */
    public static @NonNull Dns createDnsResolver() {

        // OkHttp expects lookup failures as UnknownHostException. The system's
        // NullPointerException and SecurityException are rewrapped with the original as cause, and
        // a null hostname also fails this way.
        return new Dns() {

            @NonNull
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {

                if (hostname != null) {

                    try {
                        return Arrays.asList(InetAddress.getAllByName(hostname));
                    } catch (NullPointerException e) {
                        UnknownHostException newEx = new UnknownHostException("Broken system behaviour" +
                                " for dns lookup of " + hostname);
                        newEx.initCause(e);
                        throw newEx;
                    } catch (SecurityException e) {
                        UnknownHostException newEx = new MissingNetPermissionException(e.getMessage());
                        newEx.initCause(e);
                        throw newEx;
                    }

                } else {
                    throw new UnknownHostException("hostname == null");
                }
            }
        };
    }



    /**
     * 设置用户Token
     *
     * @param token 用户Token
     */
    public static void setUserToken(String token) {
        getEngine().setUserToken(token);
    }

    /**
     * Installs an {@link OkUrlFactory} as the URLStreamHandlerFactory of {@link URL}
     */
    public static void replaceOkHttpUrlFactory() {
        // URL.setURLStreamHandlerFactory throws an Error if a factory is already set, so a foreign
        // factory is first cleared through the private field. An installed OkUrlFactory is left
        // alone, so repeat calls do nothing. Exceptions are only logged.
        try {
            OkHttpClient okClient = HubbleEngine.okHttpClient;
            // Reuses the engine's client when present and stores a new one otherwise, so later
            // calls share it.
            if (okClient == null) {
                okClient = new OkHttpClient.Builder().build();
                HubbleEngine.okHttpClient = okClient;
            }
            final OkUrlFactory factory = new OkUrlFactory(okClient);
            final Field field = URL.class.getDeclaredField("factory");
            field.setAccessible(true);
            final Object original = field.get(null);
            if (original == null) {
                URL.setURLStreamHandlerFactory(factory);
            } else if (!(original instanceof OkUrlFactory)) {
                field.set(null, null);
                URL.setURLStreamHandlerFactory(factory);
            }
        } catch (Exception ex) {
            HubbleLogger.getInstance().error("okHttpReplaceUrlConnection errors.", ex);
        }
    }

    /**
     * Sets the SDK run result callback
     *
     */
    public static void setCallback(HubbleCallback callback) {
        HubbleEngine.callback = callback;
    }

    /**
     * Enable or Disable reporting
     *
     * @param enable 上报/不上报
     */
    public static void setReportingEnabled(boolean enable) {
        getEngine().setReportingEnabled(enable);
    }

    /**
     * Sets the app key of the engine
     *
     */
    public static void setAppKey(String appKey) {
        getEngine().setAppKey(appKey);
    }

    /**
     * Set sample ratio for the URL.
     *
     * @param rate the sample rate to setUploadRate
     */
    public static void setUploadRate(String url, double rate) {

        // Empty URLs and rates outside 0..1 are dropped silently; both bounds are allowed.
        if (TextUtils.isEmpty(url) || rate < 0 || rate > 1.0f) {
            return;
        }

        String key = url;
        // http(s) URLs are keyed by host only, so rates for two paths on one host overwrite each
        // other. Other strings are used as given.
        if (URLUtil.isNetworkUrl(url)) {
            key = NetworkUtils.extractHost(url);
        }
        HubbleEngine.uploadRates.put(key, new UploadRateRule(key, rate));
        HubbleLogger.getInstance().info(String.format("setUploadRate %s:%s", key, Double.toString(rate)));
    }

    /**
     * Flushes the engine if it has already been created
     */
    public static void flush() {
        // Reads the field directly, so flushing never creates the engine; before start this does
        // nothing.
        if (instance != null) instance.flush();
    }

    /**
     * Replaces the static Dns field declared in {@link Dns} with {@link #createDnsResolver()}
     */
    public static void replaceDnsResolver() {

        try {
            Dns dnsResolver = createDnsResolver();

            //use reflection to find the public field of Dns whose type is Dns
            Field[] fields = Dns.class.getFields();

            if (fields == null || fields.length == 0) {
                return;
            }


            Field originDnsField = null;
            for (Field field : fields) {
                if (field.getType() != null && field.getType() == Dns.class) {
                    originDnsField = field;
                    break;
                }
            }

            if (originDnsField == null) {
                return;
            }

            originDnsField.setAccessible(true);

            originDnsField.set(null, dnsResolver);


        } catch (Throwable throwable) {

            HubbleLogger.getInstance().error("dnsCatchException errors.", throwable);
        }
    }



    /**
     * 根据 IO 异常生成网络错误结果
     *
     * @param e 错误
     * @return 网络错误结果
     */
    public static NetworkErrorResult mapNetworkError(IOException e) {
        return ErrorMapper.getInstance().mapError(e);
    }
}
