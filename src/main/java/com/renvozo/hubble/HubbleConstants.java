/*
 * Compile-time constants for the SDK: version identifiers, retry, batch and interval limits,
 * network timeouts, action-name prefixes, and groups of integer codes. Java inlines these values
 * into any class that reads them.
 */
package com.renvozo.hubble;

public class HubbleConstants {
    public static final String VERSION_NAME = "3.0.18";
    public static final int VERSION_CODE = 3001800;

    public static final int MAX_RETRIES = 15;
    public static final int MAX_BATCH_SIZE = 20;
    /**
     * 60 * 1000L is one minute; the L suffix makes the product a long.
     */
    public static final long DEFAULT_INTERVAL_MS = 60 * 1000L;


    /**
     * Milliseconds: 30 seconds to connect, 20 seconds to read.
     */
    public static final int CONNECT_TIMEOUT_MS = 30000;
    public static final int READ_TIMEOUT_MS = 20000;

    public static final String NETWORK_METRIC_TYPE = "network_metric";
    public static final String TIMING_ACTION_PREFIX = "action.hubble.timing.";
    public static final String STAT_ACTION_PREFIX = "action.hubble.stat.";
    public static final String NETWORK_CATEGORY = "network";


    /**
     * Resolves to Priority.PRIORITY_NORMAL, which is 1, and stays a compile-time constant.
     */
    public static final int DEFAULT_PRIORITY = Priority.PRIORITY_NORMAL;

    /**
     * Interface fields are implicitly public, static and final, so each nested interface is just a
     * named group of int constants.
     */
    public interface UploadMode {
        int MODE_ALWAYS = 0;
        int MODE_WIFI_ONLY = 1;
        int MODE_MANUAL = 2;
    }

    public interface Priority {
        int PRIORITY_LOW = 0;
        int PRIORITY_NORMAL = 1;
        int PRIORITY_HIGH = 2;
        int PRIORITY_URGENT = 3;
    }

    public interface ErrorType {
        int ERROR_NONE = 0;
        int ERROR_NETWORK = 1;


        int ERROR_TIMEOUT = 10;
        int ERROR_DNS = 11;
        int ERROR_SECURITY = 12;
    }

    /**
     * Result, error, state, event and task codes share one int space; among the values listed
     * here, no two are equal.
     */
    public interface ResultCode {
        int TASK_EXTRA = 1101;


        int RESULT_SUCCESS = 0;
        int RESULT_FAILURE = -1;


        int ERROR_REQUEST_INVALID = 411;
        int ERROR_RETRY_LATER = 412;
        int ERROR_CONNECTION_CLOSED = 444;
        int ERROR_SERVER = 445;
        int ERROR_AUTH = 446;

        int ERROR_QUOTA = 517;


        int STATE_IDLE = 900;
        int STATE_STARTED = 901;
        int STATE_PAUSED = 902;
        int STATE_RESUMED = 903;
        int STATE_STOPPED = 904;


        int EVENT_UPLOAD = 907;
        int EVENT_SAVE = 908;
        int EVENT_DELETE = 909;
        int EVENT_FLUSH = 910;
        int EVENT_LOAD = 911;
        int EVENT_CLEAR = 912;


        int TASK_NETWORK = 1001;
        int TASK_TIMING = 1002;
        int TASK_STAT = 1003;
        int TASK_DNS = 1004;
        int TASK_HTTP = 1005;
        int TASK_OTHER = 1006;
        int TASK_BASE = 1100;
    }


    public interface NetworkType {
        int NETWORK_NONE = 0;
        int NETWORK_WIFI = 1;
        int NETWORK_MOBILE = 2;
    }

}
