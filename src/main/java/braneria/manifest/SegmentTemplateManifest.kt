package braneria.manifest

import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import app.manifest.bitrate.DashRepresentation as Representation
import app.manifest.bitrate.DashSegmentTemplate

class SegmentTemplateManifest(sourceUrl : String, manifestType : ManifestType, attributes : Map<String, String>, basePathUrl : String, val mediaTemplate: UrlTemplate, val initTemplate: UrlTemplate?) : DashRepresentation(sourceUrl, manifestType, attributes, basePathUrl) {
    /**
     * Builds a fresh DashSegmentTemplate from this manifest's current state on each
     * call, then fills segments for the representation over periodDurationMs using the media and
     * optional init templates.
     */
    override fun addSegment(representation: Representation, periodDurationMs: Long) {
        val segTemp: SegmentTemplate = DashSegmentTemplate(
            manifestType,
            sourceUrl,
            mediaTemplate,
            initTemplate,
            segmentTimeline,
            earliestPresentationTime,
            timescale,
            startNumber,
            subItems,
            entries
        )
        segTemp.populateSegments(representation, periodDurationMs)
    }
}
