package braneria.manifest

import com.briridor.common.utility.Logger

internal class BitrateSegmentList(
    val streamItemImpl: DashRepresentation,
    bitrateManifest: String,
) : VideoStream(streamItemImpl.sourceUrl, bitrateManifest, streamItemImpl.attributes, bitrateManifest) {
    val representation get() = streamItemImpl

    override val uuid: String
        get() = streamItemImpl.uuid

    override val entries: MutableList<Segment>
        get() = parent?.entries ?: streamItemImpl.entries

    override val subItems: LinkedHashMap<Int, Segment>
        get() = streamItemImpl.subItems

    override fun computeBitrate(): Long {
        try {
            // A missing or non-numeric bandwidth logs a warning and yields 0, so callers must
            // treat 0 as unknown.
            streamItemImpl.attributes["bandwidth"]?.let { bandwidth ->
                return bandwidth.toLong()
            }
            Logger.w("Video bitrate missing")
        } catch (e: NumberFormatException) {
            Logger.w("Video bitrate parse failed")
        }
        return 0
    }

    override fun computeCodecs(): String {
        streamItemImpl.attributes["codecs"]?.let { codecs ->
            val codecList = codecs.split(",").map { it.trim() }.sorted()
            return codecList.joinToString(",")
        }
        return "unknown"
    }

    override fun getResolution(): String {
        val width = streamItemImpl.attributes["width"]
        val height = streamItemImpl.attributes["height"]
        // Width 1280 and height 720 give "1280x720"; either attribute missing gives "unknown".
        return if (width == null || height == null) "unknown" else "${width}x$height"
    }
}
