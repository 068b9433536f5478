/*
 * Configuration handed to Hubble.start, which throws if appName is empty. Some settings are
 * per-instance fields, while others are static, so calling their setters on any instance changes
 * them for the whole process, and static getters read them without an instance. Most setters
 * return this for chaining; setAppName does not. Strict mode must be switched on before setUid is
 * called if forbidden uids are to throw.
 */
package com.renvozo.hubble;

import android.util.AndroidRuntimeException;

/**
 * Configuration passed to {@link Hubble#start}.
 *
 */
public class HubbleOptions {

    /**
     * Static and shared by every instance; the last write wins.
     */
    static boolean verbose = false;
    static boolean enabled = true;
    static boolean wifiOnly = false;
    public static final String SDK_VERSION = "3.0.18";


    /**
     * 3 * 60 * 1000 is 180000 ms, computed as an int and widened to long; it is public and can be
     * reassigned from anywhere.
     */
    public static long retentionMillis = 3 * 60 * 1000;




    /**
     * Field initializers. The no-argument constructor then sets userId to null, so getUid returns
     * null until setUid is called.
     */
    boolean debugMode = false;
    long timeout = 60 * 1000;
    String userId = "";
    String channel = "";
    String appName;

    boolean reportEnabled = false;


    static boolean backgroundEnabled = false;


    static boolean strictMode = false;


    /**
     * Leaves appName null, so Hubble.start throws unless setAppName supplies a non-empty name
     * first.
     */
    public HubbleOptions() {
        timeout = 60 * 1000;
        userId = null;
        reportEnabled = false;
        appName = null;
    }

    /**
     * Writes the static verbose and strictMode flags, which affects every other instance too;
     * userId keeps its initializer value "".
     */
    public HubbleOptions(String appName, boolean strictMode, boolean verbose) {
        this.appName = appName;
        HubbleOptions.verbose = verbose;
        HubbleOptions.strictMode = strictMode;
    }

    public String getChannel() {
        return channel;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getUid() {
        return userId;
    }

    public boolean isDebug() {
        return debugMode;
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public String getAppName() {
        return appName;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static boolean isWifiOnly() {
        return wifiOnly;
    }



    public boolean isReportEnabled() {
        return reportEnabled;
    }

    public HubbleOptions setWifiOnly(boolean wifiOnly) {
        HubbleOptions.wifiOnly = wifiOnly;
        return this;
    }

    public HubbleOptions setChannel(String channel) {

        this.channel = channel;

        return this;
    }

    public HubbleOptions setDebug(boolean debug) {

        this.debugMode = debug;

        return this;
    }

    public HubbleOptions setTimeout(long timeout) {

        // Clamps to at least one minute: setTimeout(5000) stores 60000, while setTimeout(120000)
        // keeps 120000.
        this.timeout = Math.max(1 * 60 * 1000, timeout);
        return this;
    }

    public HubbleOptions setVerbose(boolean verbose) {

        HubbleOptions.verbose = verbose;
        return this;
    }

    public void setAppName(String appName) {

        this.appName = appName;
    }

    public HubbleOptions setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
        return this;
    }

    /**
     * Writes Hubble.logEnabled rather than any field of this class.
     */
    public HubbleOptions setLogEnabled(boolean logEnabled) {
        Hubble.logEnabled = logEnabled;
        return this;
    }

    public HubbleOptions setUid(String userId) {
        // "0" and "-1" are rejected in strict mode, otherwise replaced by an empty uid
        if (userId == null || "0".equals(userId) || "-1".equals(userId)) {
            userId = "";
            // A null uid is treated the same way; in strict mode the throw comes before the
            // assignment below, so this.userId keeps its previous value.
            if (strictMode) {
                throw new AndroidRuntimeException("Please input valid uid or empty string '\"\"'. " +
                        "'0' or '-1' is forbidden.");

            }
        }
        this.userId = userId;
        return this;
    }

    public HubbleOptions setBackgroundEnabled(boolean backgroundEnabled) {
        HubbleOptions.backgroundEnabled = backgroundEnabled;
        return this;
    }

    public HubbleOptions setEnabled(boolean enabled) {
        HubbleOptions.enabled = enabled;
        return this;
    }

    /**
     * Takes effect immediately on the shared exclusion list in Hubble, not when these options are
     * later passed to start.
     */
    public HubbleOptions addExcludedHosts(String... patterns) {
        Hubble.addExcludedHosts(patterns);
        return this;
    }

    public static final String DEFAULT_CATEGORY = "network";
}
