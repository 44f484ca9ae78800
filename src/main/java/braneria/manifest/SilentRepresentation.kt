/*
 * A DashRepresentation whose addSegment adds nothing, so its entries change only through other
 * calls such as copyFrom.
 */
package braneria.manifest

import com.briridor.common.manifeststream.ManifestType
import app.manifest.bitrate.DashRepresentation as Representation

class SilentRepresentation(
    sourceUrl: String,
    manifestType: ManifestType,
    attributes: Map<String, String>,
    basePathUrl: String)
    : DashRepresentation(sourceUrl, manifestType, attributes, basePathUrl) {

    override fun addSegment(representation: Representation, periodDurationMs: Long) {}
}
