/*
 * Samples each metric: Math.random lies in [0,1), so rate 0 never passes, rate 1 always does, and
 * 0.3 passes about 30%.
 */
package com.renvozo.hubble.monitor;

/**
 * The share of a host's metrics that is uploaded: 0 uploads none, 1 all.
 */
public class UploadRateRule {

    private final String key;
    private final double rate;

    public UploadRateRule(String key, double rate) {
        this.key = key;
        this.rate = rate;
    }

    /**
     * @return true for a metric that is uploaded, with probability rate
     */
    public boolean isSampled() {
        return Math.random() < rate;
    }
}
