/*
 * Keeps one static, process-wide set of host patterns that only grows, with duplicates collapsed,
 * and tests hosts against it.
 */
package com.renvozo.hubble.monitor;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The host patterns whose calls are monitored. A pattern covers the host itself and its
 * subdomains.
 */
public class HostFilter {

    private static final Set<String> patterns = new CopyOnWriteArraySet<>();

    public static void addHosts(String... hosts) {
        if (hosts != null) {
            Collections.addAll(patterns, hosts);
        }
    }

    public static boolean isFiltered(String host) {
        if (host == null) {
            return false;
        }
        for (String pattern : patterns) {
            // The dot makes pattern "rules.test" match "a.rules.test" but not "badrules.test".
            if (host.equals(pattern) || host.endsWith("." + pattern)) {
                return true;
            }
        }
        return false;
    }
}
