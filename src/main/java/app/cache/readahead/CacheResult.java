/*
 * Holds the immutable outcome of one cache operation, a success flag and a downloaded byte count,
 * with value-based equality so results with the same pair compare equal and hash alike.
 */
package app.cache.readahead;

public final class CacheResult {

    
    public final boolean success;

    
    public final long bytesDownloaded;

    public CacheResult(boolean success, long bytesDownloaded) {
        this.success = success;
        this.bytesDownloaded = bytesDownloaded;
    }

    public final boolean getSuccess() {
        return success;
    }

    public final long getBytesDownloaded() {
        return bytesDownloaded;
    }

    @Override
    public final String toString() {
        return "CacheResult(" +
                "success=" + success +
                ", bytesDownloaded=" + bytesDownloaded +
                ")";
    }

    @Override
    public final int hashCode() {
        // The hash folds in both fields as 31 * h + field, matching equals, which compares exactly
        // these two fields; for success true and 10 bytes it is 1231 * 31 + 10 = 38171.
        int result = 0;
        result = result * 31 + Boolean.hashCode(success);
        result = result * 31 + Long.hashCode(bytesDownloaded);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof CacheResult)) {
            return false;
        }

        CacheResult result = (CacheResult) other;

        if (success != result.success) {
            return false;
        }

        if (bytesDownloaded != result.bytesDownloaded) {
            return false;
        }

        return true;
    }
}
