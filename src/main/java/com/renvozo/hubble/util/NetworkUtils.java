/*
 * Static helpers that decide whether an upload may run right now, and hold the excluded host list
 * that InterceptorChain checks on every call.
 */
package com.renvozo.hubble.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.renvozo.hubble.Hubble;
import com.renvozo.hubble.HubbleOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkUtils {

    /**
     * Hosts whose calls are never recorded, filled by {@link Hubble#addExcludedHosts}.
     */
    public static List<String> excludedHosts = new CopyOnWriteArrayList<>();

    /**
     * @return true when the started options enable reporting and the active network is connected,
     * and is Wi-Fi when {@link HubbleOptions#isWifiOnly()}
     */
    public static boolean isUploadAllowed() {
        HubbleOptions options = Hubble.getConfig();
        Context context = Hubble.getContext();
        // Before start, or with reporting off, no upload is allowed, and the system service is
        // never queried.
        if (options == null || !options.isReportEnabled() || context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or a connected network other than Wi-Fi while the static Wi-Fi-only
        // switch is on, blocks the upload.
        return info != null && info.isConnected()
                && (!HubbleOptions.isWifiOnly() || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static String extractHost(String url) {
        // A string with no host part gives null.
        return Uri.parse(url).getHost();
    }
}
