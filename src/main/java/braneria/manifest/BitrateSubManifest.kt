/*
 * Defines a variant manifest that gets all its state from BaseManifest's constructor. Its one
 * method turns the playlist name into a request URL tagged with sa=1 and the uuid.
 */
package braneria.manifest

import com.briridor.common.internal.hlsparser.ParserUtils

class BitrateSubManifest: BaseManifest  {
    /**
     * Full constructor
     *
     * @param sourceUrl
     * @param bitrateManifest
     * @param attributes
     * @param basePathURL
     */
    internal constructor(
        sourceUrl: String, bitrateManifest: String,
        attributes: Map<String, String>,
        basePathURL: String
    ) : super(sourceUrl, bitrateManifest, attributes, basePathURL) {}

    fun getSessionUrl() : String {
        var prefix: String = playlistName
        if (prefix.startsWith("http")) {
            prefix = ParserUtils.lastPathComponent(prefix)
        }
        val answer = StringBuilder()
        answer.append(prefix)
        // An existing query string is extended with & rather than a second ?, so "v.m3u8?t=1"
        // becomes "v.m3u8?t=1&sa=1&mid=" followed by the uuid.
        if (prefix.contains("?")) {
            answer.append("&")
        } else {
            answer.append("?")
        }
        answer.append("sa=1").append("&").append("mid=").append(uuid)
        return answer.toString()
    }

}
