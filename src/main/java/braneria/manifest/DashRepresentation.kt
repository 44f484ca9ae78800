/*
 * Models a DASH representation as a stream item whose identity and manifest type can be replaced
 * after construction. When streamKey is set it becomes the uuid, and when manifestTypeOverride is
 * set it becomes the manifest type. addSegment reads that effective manifest type, and copyFrom
 * carries segments and timing from another representation into this one.
 */
package braneria.manifest

import com.briridor.common.internal.dashparser.SegmentTimelineElement
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.google.android.exoplayer2.C
import app.manifest.bitrate.DashRepresentation as Representation

open class DashRepresentation( sourceUrl: String, manifestType: ManifestType, attributes:Map<String, String>, basePathUrl: String): StreamItem(sourceUrl, StreamItemType.DASHRepresentation, manifestType, attributes, basePathUrl) {
    var streamKey:String? = null

    final override val uuid:String
        get() {
            return streamKey ?: super.uuid
        }

    /**
     * When set, replaces the manifest type given at construction.
     */
    var manifestTypeOverride:ManifestType? = null

    /**
     * The stored manifest type if set, else the one given at construction.
     */
    final override val manifestType: ManifestType
        get() {
            return manifestTypeOverride ?: super.manifestType
        }


    /**
     * Prefers the id attribute, then bandwidth, else empty; with only a bandwidth of 500000 the
     * result is 500000.
     */
    final override val uniqueId = attributes["id"] ?: attributes["bandwidth"] ?: ""
    val language: String = attributes["lang"] ?: "Unknown"

    var startNumber: Long = 1L
    var segmentTimeline: MutableList<SegmentTimelineElement>? = null

    var timescale: Long = 1L
    /**
     * C.TIME_UNSET until a presentation time is set.
     */
    var earliestPresentationTime: Long = C.TIME_UNSET
    var segmentDuration: Long = 1L


    open fun addSegment(representation: Representation, periodDurationMs: Long) {
        // Appends one segment at index 1 pointing at baseUrl; it is marked cached only when the
        // effective manifest type, override included, is ManifestTypeBitrate.
        this.entries.add(Segment(1, baseUrl, cached = this.manifestType == ManifestType.ManifestTypeBitrate))
    }

    /**
     * Copies the stream key, segment list and timing values from another representation.
     */
    fun copyFrom(copy: DashRepresentation) {
        this.streamKey = copy.streamKey
        this.entries.clear()
        this.entries.addAll(copy.entries)
        // Unlike entries, subItems is merged rather than cleared, so keys present here but absent
        // from copy are kept.
        this.subItems.putAll(copy.subItems)
        this.startNumber = copy.startNumber
        // Assigns the same list, so both representations then share one timeline.
        this.segmentTimeline = copy.segmentTimeline
        this.timescale = copy.timescale
        this.earliestPresentationTime = copy.earliestPresentationTime
        this.segmentDuration = copy.segmentDuration
    }

    fun updateUuid(uuid: String) {
        streamKey = uuid
    }

    fun updateManifestType(manifestType: ManifestType) {
        manifestTypeOverride = manifestType
    }
}
