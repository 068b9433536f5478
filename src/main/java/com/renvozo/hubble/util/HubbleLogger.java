/*
 * Single static logger that writes to Android's Log only while either global switch is on. The
 * switches are checked on every call, so toggling takes effect at once.
 */
package com.renvozo.hubble.util;

import android.util.Log;

import com.renvozo.hubble.Hubble;
import com.renvozo.hubble.HubbleOptions;

/**
 * Logs under the tag "Hubble" when {@link Hubble#logEnabled} or {@link HubbleOptions#isVerbose()}.
 */
public class HubbleLogger {

    private static final String TAG = "Hubble";
    private static final HubbleLogger INSTANCE = new HubbleLogger();

    public static HubbleLogger getInstance() {
        return INSTANCE;
    }

    private static boolean isEnabled() {
        return Hubble.logEnabled || HubbleOptions.isVerbose();
    }

    public void info(String message) {
        if (isEnabled()) {
            Log.i(TAG, message);
        }
    }

    public void error(String message, Throwable throwable) {
        if (isEnabled()) {
            Log.e(TAG, message, throwable);
        }
    }
}
