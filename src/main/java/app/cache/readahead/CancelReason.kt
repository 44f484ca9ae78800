package app.cache.readahead

/**
 * Why the read-ahead jobs of a cache processing control are cancelled.
 */
enum class CancelReason {
    ACTIVE_REQUESTS,
    NEW_BITRATE,
    INDEX_GAP,
    PROCESSING_COMPLETE,
    SHUTTING_DOWN
}
