package braneria.manifest

import com.briridor.common.internal.dashparser.SegmentTemplate
import com.briridor.common.internal.dashparser.UrlTemplate
import com.briridor.common.manifeststream.ManifestType
import app.manifest.bitrate.Representation
import app.manifest.bitrate.SegmentTemplateRepresentation

class SegmentTemplateManifest(sourceUrl : String, manifestType : ManifestType, attributes : Map<String, String>, basePathUrl : String, val mediaTemplate: UrlTemplate, val initTemplate: UrlTemplate?) : DashRepresentation(sourceUrl, manifestType, attributes, basePathUrl) {
    /**
     * Builds a fresh SegmentTemplateRepresentation from this manifest's current state on each
     * call, then fills segments for the representation from sTime using the media and optional
     * init templates.
     */
    override fun addSegment(representation: Representation, sTime: Long) {
        val segTemp: SegmentTemplate = SegmentTemplateRepresentation(
            getManifestType(),
            getBasePathUrl(),
            mediaTemplate,
            initTemplate,
            getSegments(),
            getTimescale(),
            getPeriodStartTime(),
            getDuration(),
            getAttributes(),
            getSourceUrl()
        )
        segTemp.populateSegments(representation, sTime)
    }
}
