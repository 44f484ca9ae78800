package braneria.manifest

import com.briridor.braneria.BraneRiaConfigImpl

/**
 * Cache and prepared-state helper.
 */
object StreamItemCacheChecker {

    /**
     * Determines whether a cached segment can be served in response to a local-path request.
     *
     * Walks the progressive preferred video streams in reverse order and looks up the segment at
     * the 1-based position [localSegment] in each stream that has enough entries. Returns false
     * as soon as that segment is an alternative one.
     *
     * When [streamOffset] is non-negative, a stream whose current offset is at or below it ends the
     * lookup with false once [remainingAllowed] is zero; each stream below it uses up one.
     */
    fun hasCachedSegment(
        localSegment: Int,
        cacheContentType: String?,
        streamOffset: Long,
        remainingAllowed: Int,
        config: BraneRiaConfigImpl,
        cacheInstanceId: String
    ): Boolean = findCachedSegment(localSegment, cacheContentType, streamOffset, remainingAllowed, config, cacheInstanceId) != null

    /** The same walk as [hasCachedSegment], returning the cached segment it finds, or null. */
    fun findCachedSegment(
        localSegment: Int,
        cacheContentType: String?,
        streamOffset: Long,
        remainingAllowed: Int,
        config: BraneRiaConfigImpl,
        cacheInstanceId: String
    ): SegmentItem? {
        // Counts down across streams; it is shadowed so the caller's value is untouched.
        var remainingAllowed = remainingAllowed
        // Positions are 1-based, so zero or negative never match.
        if (localSegment <= 0) return null
        for (videoStream in config.progressivePreferredVideoStreams.asReversed()) {
            if (videoStream.entries.size >= localSegment) {
                val segment = videoStream.entries[localSegment - 1]
                if (segment.alternative) return null
                val item = SegmentItem(
                    segment,
                    videoStream.manifestType,
                    videoStream,
                    cacheInstanceId
                )
                if (streamOffset >= 0) {
                    // A stream exactly at the offset needs budget left but does not consume it; a
                    // stream behind the offset consumes one. With remainingAllowed 1, the first
                    // stream behind passes and the second fails.
                    if (videoStream.bitrate == streamOffset) {
                        if (remainingAllowed == 0) return null
                    } else if (videoStream.bitrate < streamOffset) {
                        if (remainingAllowed-- == 0) return null
                    }
                }
                // The first stream whose file exists with a matching content type wins; otherwise
                // later streams are still tried.
                if (item.existsLocally() && !config.disableCacheRequests) {
                    if (cacheContentType == videoStream.contentType) {
                        if (!item.prepared) {
                            item.markPrepared()
                        }
                        return item
                    }
                }
            }
        }
        return null
    }
}
