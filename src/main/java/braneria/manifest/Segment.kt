/*
 * Extends the shared segment info with flags and with mutable download progress kept for each
 * segment.
 */
package braneria.manifest

import com.briridor.common.manifeststream.SegmentInfoBase

/**
 * A segment of a stream together with its download state.
 */
class Segment (index: Int, segmentUrl: String, val key:Boolean = false, val cached: Boolean = false, val alternative: Boolean = false, localFileHint: String = "", byteRangeStart:Int = -1, byteRangeLength:Int = -1): SegmentInfoBase(index, segmentUrl, byteRangeStart = byteRangeStart, byteRangeLength =byteRangeLength) {
    /**
     * StreamItem.countSegmentDownload treats a nonzero value as already counted.
     */
    var downloadedBytes = 0L
    var attempts = 0
    val localFileHint = localFileHint
    var parent: BaseStreamItem? = null
}
