/*
 * Models an audio rendition as a sub-manifest stream item whose unique id is its name.
 * buildMediaInfLines copies the attributes, rewrites the uri attribute through addSessionParams
 * when it is present, and hands the merged map to M3u8ParserUtils to build one media line.
 */
package braneria.manifest

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

internal class AudioMediaItem(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePathUrl: String
) : StreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeAudio, attributes, basePathUrl) {

    /**
     * The `!!` throws at construction if "name" or "group-id" is missing, so every instance has
     * both.
     */
    val audioName = attributes["name"]!!
    val audioGroupId = attributes["group-id"]!!

    override val uniqueId: String
        get() = audioName

    fun buildMediaInfLines(): List<String> {
        // Adding the pair to the map returns a new map with "uri" replaced, so the item's own
        // attributes stay unchanged.
        val updatedAttributes = attributes["uri"]?.let { uri ->
            attributes + Pair("uri", addSessionParams(uri))
        } ?: attributes

        return listOf(
            M3u8ParserUtils.buildMediaInfLine(updatedAttributes)
        )
    }

    /**
     * Adds the sa=1 query parameter to the uri.
     */
    fun addSessionParams(uri: String): String {
        // A uri starting with "http" is cut down to its last path component, while a relative uri
        // is kept whole.
        val filename = if (uri.startsWith("http")) {
            ParserUtils.lastPathComponent(uri)
        } else {
            uri
        }

        // The separator is chosen from the original uri, e.g. "a.m3u8" becomes "a.m3u8?sa=1&mid="
        // plus the uuid.
        val queryParam = if (uri.contains("?")) "&" else "?"
        return filename + queryParam + "sa=1&mid=" + uuid
    }
}
