/*
 * Adapts a DashRepresentation into a VideoStream. The uuid and sub items come from the
 * representation, and entries come from it too unless a parent is set. Bitrate, codecs and
 * resolution are derived from the representation's attributes. bitrateManifest is passed both as
 * the bitrate manifest and as the base path.
 */
package braneria.manifest

import com.briridor.common.utility.Logger

internal class BitrateSegmentList(
    val representation: DashRepresentation,
    bitrateManifest: String,
) : VideoStream(representation.sourceUrl, bitrateManifest, representation.attributes, bitrateManifest) {

    override val uuid: String
        get() = representation.uuid

    /**
     * When a parent exists, its entries take precedence over those of the representation.
     */
    override val entries: MutableList<Segment>
        get() = parent?.entries ?: representation.entries

    override val subItems: LinkedHashMap<Int, Segment>
        get() = representation.subItems

    override fun computeBitrate(): Long {
        try {
            // Only "bandwidth" is read here, with no "average-bandwidth" preference. A missing or
            // unparsable value yields 0.
            representation.attributes["bandwidth"]?.let { bandwidth ->
                return bandwidth.toLong()
            }
            Logger.w("Video bitrate missing")
        } catch (e: NumberFormatException) {
            Logger.w("Video bitrate parse failed")
        }
        return 0
    }

    override fun computeCodecs(): String {
        representation.attributes["codecs"]?.let { codecs ->
            val codecList = codecs.split(",").map { it.trim() }.sorted()
            return codecList.joinToString(",")
        }
        return "unknown"
    }

    override fun getResolution(): String {
        val width = representation.attributes["width"]
        val height = representation.attributes["height"]
        // Width "1280" and height "720" give "1280x720". If either is absent, the result is
        // "unknown".
        return if (width == null || height == null) "unknown" else "${width}x$height"
    }
}
