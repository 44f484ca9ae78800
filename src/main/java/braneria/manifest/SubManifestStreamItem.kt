/*
 * Stream item for a closed-caption sub-manifest, identified by its language attribute, or an empty
 * string when that is absent. buildMediaLines rebuilds its one media line from the attributes.
 * When a uri is present, it is first passed through appendAuthQuery.
 */
package braneria.manifest

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

/**
 * Stream item for a closed-caption sub-manifest.
 */
class SubManifestStreamItem(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePathUrl: String
) : StreamItem(
    sourceUrl,
    type = StreamItemType.SubManifest,
    manifestType = ManifestType.ManifestTypeCC,
    attributes,
    basePathUrl
) {
    val language = attributes["language"]

    override val identifier: String
        get() = language.orEmpty()

    fun buildMediaLines(): List<String> {
        // Without a uri attribute, the line is built from the attributes unchanged.
        val uri = attributes["uri"] ?: return listOf(M3u8ParserUtils.buildMediaInfLine(attributes))
        val newUri = appendAuthQuery(uri)
        // The rewrite goes into a copy, so the item's own attributes keep the original uri.
        val modified = attributes.toMutableMap()
        modified["uri"] = newUri
        return listOf(M3u8ParserUtils.buildMediaInfLine(modified))
    }

    /** Reduces an absolute URL to its last path component and appends the `sa` and `mid` query parameters. */
    fun appendAuthQuery(url: String): String {
        // Matches both http and https URLs; relative URIs are kept whole.
        val base = if (url.startsWith("http")) {
            ParserUtils.lastPathComponent(url)
        } else {
            url
        }
        val separator = if (url.contains("?")) "&" else "?"
        // For example, "cc/en.m3u8" with uuid "abc" becomes "cc/en.m3u8?sa=1&mid=abc".
        return "$base${separator}sa=1&mid=$uuid"
    }
}
