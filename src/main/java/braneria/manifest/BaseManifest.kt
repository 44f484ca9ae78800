/*
 * Supplies shared implementations of bitrate, codecs and resolution for VideoStream subclasses,
 * each read from the HLS attribute map with a fallback value.
 */
package braneria.manifest

import com.briridor.common.utility.Logger

/**
 * An abstract class to handle computing basic information that many inheriting classes can benefit
 * by using.
 *
 */
abstract class BaseManifest(
    sourceUrl: String,
    bitrateManifest: String,
    attributes: Map<String, String>,
    basePathURL: String
) : VideoStream(sourceUrl, bitrateManifest, attributes, basePathURL) {

    override fun computeBitrate(): Long {
        try {
            // "average-bandwidth" wins over "bandwidth". A non-numeric value throws before the
            // fallback is tried, so "abc" gives 0 even if "bandwidth" is valid.
            attributes["average-bandwidth"]?.let { bandwidth ->
                return bandwidth.toLong()
            }
            attributes["bandwidth"]?.let { bandwidth ->
                return bandwidth.toLong()
            }
            Logger.w("Video bitrate missing")
        } catch (e: NumberFormatException) {
            Logger.w("Video bitrate parse failed")
        }
        return 0
    }

    override fun computeCodecs(): String {
        attributes["codecs"]?.let { codecs ->
            val codecList = codecs.split(",").map { it.trim() }.sorted()
            return codecList.joinToString(",")
        }
        return "unknown"
    }

    /**
     * Final, so subclasses cannot change how resolution is read.
     */
    final override fun getResolution(): String {
        return attributes["resolution"] ?: "unknown"
    }
}
