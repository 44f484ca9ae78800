/*
 * Chooses which segments of a stream to fetch ahead of playback, scanning from the start index to
 * the end and then, when allowed, from the beginning up to the start index. The selection is
 * capped at a limit. For video streams, the initialization sections (subItems with no parent) are
 * added first and count toward that cap. The result pairs the chosen segments with a count of
 * entries treated as already cached, with configuration and session id read from the owning
 * StreamCacheManager.
 */
package app.cache.readahead

import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import braneria.manifest.StreamItem
import braneria.manifest.Segment
import braneria.manifest.SegmentItem
import braneria.manifest.StreamItemCacheChecker
import braneria.manifest.VideoStream

/**
 * Selects the segments to download in advance from the stream's segments.
 * Returns the selected segments together with a count of skipped segments.
 */
internal class LookaheadSelectLambda(private val stream: StreamItem, private val startIndex: Int, private val limit: Int, private val owner: StreamCacheManager) {
    private lateinit var scope: CoroutineScope

    suspend operator fun invoke(scope: CoroutineScope): Pair<List<Segment>, Int> {
        this.scope = scope
        val list = ArrayList<Segment>()
        var cachedCount = 0
        val isVideo = stream is VideoStream
        if (isVideo) {
            stream.subItems.forEach { (_, segment) ->
                if (segment.parent == null) {
                    Logger.Forest.v("Adding media initialization section ${segment.segmentUrl}, ${segment.alternative} for lookahead cache.")
                    list.add(segment)
                }
            }
        }
        for (i in startIndex..<stream.entries.size) {
            val segment = stream.entries[i]
            val s = segment.parent
            if (s != null) {
                // A segment whose bitrate differs from the stream bitrate is counted as
                // cached but never selected.
                if (isVideo && (s as SegmentItem).bitrate != (stream as VideoStream).bitrate) {
                    cachedCount++
                }
            } else {
                // The checker is given a 1-based segment number, hence i + 1; a cached video
                // segment is counted and skipped, so it does not use up the limit.
                if (isVideo && StreamItemCacheChecker.hasCachedSegment(i + 1, stream.contentType, (stream as VideoStream).bitrate, owner.config.lookAheadBackupVideoLevel, owner.config, owner.sessionId)) {
                    cachedCount++
                    continue
                }
                // Video keeps scanning after the limit is reached, so that later cached or
                // other-bitrate segments are still counted; other streams stop once the limit is
                // hit.
                if (isVideo) {
                    if (list.size < limit) {
                        list.add(segment)
                    }
                } else {
                    if (list.size < limit) {
                        list.add(segment)
                        if (list.size == limit) break
                    }
                }
            }
        }
        // wrap around to the segments before the start index
        if ((list.size < limit && owner.config.lookAheadBehindPlayer) || isVideo) {
            // Math.min keeps the range inside entries when startIndex exceeds its size.
            for (i in 0..<Math.min(startIndex, stream.entries.size)) {
                val segment = stream.entries[i]
                val s = segment.parent
                if (s != null) {
                    if (isVideo && (s as SegmentItem).bitrate != (stream as VideoStream).bitrate) {
                        cachedCount++
                    }
                } else {
                    if (isVideo && StreamItemCacheChecker.hasCachedSegment(i + 1, stream.contentType, (stream as VideoStream).bitrate, owner.config.lookAheadBackupVideoLevel, owner.config, owner.sessionId)) {
                        cachedCount++
                        continue
                    }
                    if (isVideo) {
                        if (list.size < limit && owner.config.lookAheadBehindPlayer) {
                            list.add(segment)
                        }
                    } else {
                        if (list.size < limit) {
                            list.add(segment)
                            if (list.size == limit) break
                        }
                    }
                }
            }
        }
        return Pair(list, cachedCount)
    }
}
