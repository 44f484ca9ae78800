// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.dashparser

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger

/**
 * Expands a DASH SegmentTemplate into segment URLs. [duration] and [timescale] are the template's
 * @duration and @timescale; segments are numbered by a [timeline] when there is one, else by
 * @duration over the period. Each URL goes to the subclass through [addSegment] with a 1-based
 * index (the rewritten MPD restarts @startNumber at 1), the initialization section through
 * [addMediaInitializationSegment] with index 1.
 */
abstract class SegmentTemplate(
    private val manifestType: ManifestType,
    private val basePathUrl: String,
    private val media: UrlTemplate,
    private val init: UrlTemplate?,
    private val timeline: MutableList<SegmentTimelineElement>?,
    private val duration: Long,
    private val timescale: Long,
    private val startNumber: Long
) {
    abstract fun addSegment(index: Int, url: String, toCache: Boolean, fixedDuration: Boolean)

    abstract fun addMediaInitializationSegment(index: Int, url: String, toCache: Boolean, fixedDuration: Boolean, isMedia: Boolean)

    /**
     * Builds the origin URLs from the representation's original @id and @bandwidth.
     * [periodDurationMs] bounds a template without timeline; when it or @duration is unknown no
     * media segment can be counted.
     */
    fun populateSegments(representation: DashRepresentationBase, periodDurationMs: Long) {
        val attributes = representation.attributes ?: emptyMap()
        val representationId = attributes["id"] ?: representation.uuid
        val bandwidth = attributes["bandwidth"]?.toLongOrNull() ?: 0L
        val toCache = manifestType == ManifestType.ManifestTypeBitrate
        val fixedDuration = timeline == null

        init?.let {
            addMediaInitializationSegment(1, resolve(it.buildUri(representationId, startNumber, bandwidth, 0L)), toCache, fixedDuration, true)
        }
        if (timeline != null) {
            timeline.forEachIndexed { i, element ->
                addSegment(i + 1, resolve(media.buildUri(representationId, startNumber + i, bandwidth, element.startTime)), toCache, false)
            }
            return
        }
        val scale = if (timescale > 0) timescale else 1L
        if (duration <= 0 || periodDurationMs <= 0) {
            Logger.w("SegmentTemplate without timeline needs @duration and a period duration (duration $duration, period $periodDurationMs ms)")
            return
        }
        // ceil(period / segment duration), both in timescale units
        val count = (periodDurationMs * scale + duration * 1000 - 1) / (duration * 1000)
        for (i in 0 until count) {
            addSegment((i + 1).toInt(), resolve(media.buildUri(representationId, startNumber + i, bandwidth, i * duration)), toCache, true)
        }
    }

    private fun resolve(url: String): String =
        if (url.startsWith("http")) url else ParserUtils.uriFromBaseAndPath(basePathUrl, url)
}
