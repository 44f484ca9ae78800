package app.manifest.bitrate

import com.briridor.common.internal.dashparser.DashRepresentationBase
import com.briridor.common.manifeststream.ManifestType
import java.util.UUID

/**
 * Bitrate representation with a random uuid, for use by the manifest parser
 */
class DashRepresentation : DashRepresentationBase(
    UUID.randomUUID().toString(),
    ManifestType.ManifestTypeBitrate,
    emptyMap()
)
