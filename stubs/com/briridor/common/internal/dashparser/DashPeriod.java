// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.dashparser;

import java.util.Map;

/** A DASH Period: start and duration in milliseconds, its BaseURL and attributes. */
public class DashPeriod {
    private final long startMs;
    private final long durationMs;
    private String baseUrl;
    private Map<String, String> attributes;

    public DashPeriod(long startMs, long durationMs) {
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
