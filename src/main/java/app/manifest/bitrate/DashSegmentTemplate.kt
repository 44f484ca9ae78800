/*
 * A segment template that collects the segments its base class generates into caller-supplied
 * collections. Media segments are appended to segments in the order they are produced.
 * Initialization segments all go into mediaInitializationSegments under key 1. Every segment is
 * stored with key false and cached set from toCache, while the duration and media flags are
 * ignored.
 */
package app.manifest.bitrate

import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import braneria.manifest.Segment

class DashSegmentTemplate(
    manifestType: ManifestType,
    basePathUrl: String,
    mediaTemplate: UrlTemplate,
    initializationTemplate: UrlTemplate?,
    timeline: MutableList<SegmentTimelineElement>?,
    duration: Long,
    timescale: Long,
    startNumber: Long,
    val mediaInitializationSegments: LinkedHashMap<Int, Segment>,
    val segments: MutableList<Segment>,
) : SegmentTemplate(
    manifestType,
    basePathUrl,
    mediaTemplate,
    initializationTemplate,
    timeline,
    duration,
    timescale,
    startNumber
) {
    override fun addSegment(index: Int, url: String, toCache: Boolean, fixedDuration: Boolean) {
        segments.add(Segment(index, url, key = false, cached = toCache))
    }

    override fun addMediaInitializationSegment(index: Int, url: String, toCache: Boolean, fixedDuration: Boolean, isMedia: Boolean) {
        // The key is always 1, so each call replaces the previous entry and only the last
        // initialization segment is kept; the index is stored inside the Segment.
        mediaInitializationSegments[1] = Segment(index, url, key = false, cached = toCache, alternative = true)
    }
}
