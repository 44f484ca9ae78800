// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.hlsparser

import java.util.Locale

/**
 * Reads and writes the attribute lists of HLS tags (KEY=value,KEY="quoted, value",...).
 * Parsed maps keep the attribute order and hold the values without quotes; STREAM-INF, MEDIA and
 * X-MAP keys are lowercase, X-KEY keys uppercase. A malformed list gives an empty map.
 * Built lines have uppercase keys, with quoted-string attributes quoted again.
 */
object M3u8ParserUtils {
    private val QUOTED_ATTRIBUTES = setOf(
        "URI", "CODECS", "SUPPLEMENTAL-CODECS", "AUDIO", "VIDEO", "SUBTITLES", "CLOSED-CAPTIONS",
        "GROUP-ID", "NAME", "LANGUAGE", "ASSOC-LANGUAGE", "STABLE-RENDITION-ID", "STABLE-VARIANT-ID",
        "CHARACTERISTICS", "INSTREAM-ID", "CHANNELS", "KEYFORMAT", "KEYFORMATVERSIONS", "BYTERANGE",
        "ALLOWED-CPC", "REQ-VIDEO-LAYOUT", "PATHWAY-ID"
    )

    fun parseStreamInfLine(line: String): MutableMap<String, String> = parseAttributes(line, true)

    fun buildStreamInfLine(attributes: Map<String, String>): String = buildLine("#EXT-X-STREAM-INF:", attributes)

    fun parseMediaInfLine(line: String): MutableMap<String, String> = parseAttributes(line, true)

    fun buildMediaInfLine(attributes: Map<String, String>): String = buildLine("#EXT-X-MEDIA:", attributes)

    fun parseExtXMapLine(line: String): MutableMap<String, String> = parseAttributes(line, true)

    fun buildExtXMapLine(attributes: Map<String, String>): String = buildLine("#EXT-X-MAP:", attributes)

    fun parseExtKeyLine(line: String): MutableMap<String, String> = parseAttributes(line, false)

    fun buildExtKeyLine(attributes: Map<String, String>): String = buildLine("#EXT-X-KEY:", attributes)

    /** "#EXT-X-BYTERANGE:n[@o]" as (n, o), o = -1 when absent. */
    fun parseByteRangeLine(line: String): Pair<Int, Int> {
        val value = line.substringAfter(':').trim()
        val offset = if (value.contains('@')) value.substringAfter('@').trim().toInt() else -1
        return Pair(value.substringBefore('@').trim().toInt(), offset)
    }

    private fun parseAttributes(line: String, lowercaseKeys: Boolean): MutableMap<String, String> {
        val map = LinkedHashMap<String, String>()
        val colon = line.indexOf(':')
        if (colon < 0) return map
        var i = colon + 1
        while (i < line.length) {
            while (i < line.length && line[i].isWhitespace()) i++
            if (i >= line.length) break
            val equals = line.indexOf('=', i)
            val name = if (equals < 0) "" else line.substring(i, equals).trim()
            if (name.isEmpty() || name.contains(',')) return LinkedHashMap()
            var end: Int
            val value: String
            if (equals + 1 < line.length && line[equals + 1] == '"') {
                val close = line.indexOf('"', equals + 2)
                if (close < 0) return LinkedHashMap()
                value = line.substring(equals + 2, close)
                end = line.indexOf(',', close + 1)
            } else {
                end = line.indexOf(',', equals + 1)
                value = line.substring(equals + 1, if (end < 0) line.length else end).trim()
            }
            if (end < 0) end = line.length
            map[if (lowercaseKeys) name.lowercase(Locale.ROOT) else name.uppercase(Locale.ROOT)] = value
            i = end + 1
        }
        return map
    }

    private fun buildLine(tag: String, attributes: Map<String, String>): String =
        attributes.entries.joinToString(",", prefix = tag) { (key, value) ->
            val name = key.uppercase(Locale.ROOT)
            val quoted = if (name == "CLOSED-CAPTIONS") value != "NONE"
                else name in QUOTED_ATTRIBUTES || value.any { it == ',' || it.isWhitespace() }
            if (quoted) "$name=\"$value\"" else "$name=$value"
        }
}
