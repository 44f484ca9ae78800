// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
// There is no settings server: these are local defaults that mirror BraneRiaConfigImpl's fallbacks.
// The authentication status is a licence-server answer and ALWAYS refuses (never 1).
package com.briridor.common.data;

public class ServerSettings {
    /** 1 = Monitor, an ordinal of BraneRiaProcessingMode. */
    public int getBraneRiaProcessingMode() {
        return 1;
    }

    /** No limit; 0 would mean the maximum is already reached. */
    public int getLookAheadMaxSegmentCount() {
        return Integer.MAX_VALUE;
    }

    public int getLookAheadBackupLevel() {
        return 0;
    }

    public int getPlayerBackupLevel() {
        return 0;
    }

    /** Always 0 (not registered); there is no licence server to grant 1. */
    public int getAuthenticationStatus() {
        return 0;
    }

    public double getABPlaybackPercentage() {
        return 0.0;
    }
}
