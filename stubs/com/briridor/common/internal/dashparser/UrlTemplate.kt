// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.dashparser

import java.util.Locale

/**
 * A DASH URL template (media or initialization attribute of SegmentTemplate) with the identifiers
 * $RepresentationID$, $Number$, $Bandwidth$, $Time$ (the last three with an optional %0Nd format
 * tag) and $$ for a literal dollar sign.
 */
class UrlTemplate private constructor(private val parts: List<Part>) {

    /** A literal piece of text, or an identifier with its format tag. */
    private class Part(val text: String, val identifier: String? = null, val format: String = "%01d")

    fun containsNumber(): Boolean = parts.any { it.identifier == NUMBER }

    fun containsTimeline(): Boolean = parts.any { it.identifier == TIME }

    /** The URL with every identifier replaced by its value. */
    internal fun buildUri(representationId: String, number: Long, bandwidth: Long, time: Long): String {
        val builder = StringBuilder()
        for (part in parts) {
            when (part.identifier) {
                null -> builder.append(part.text)
                REPRESENTATION_ID -> builder.append(representationId)
                NUMBER -> builder.append(String.format(Locale.US, part.format, number))
                BANDWIDTH -> builder.append(String.format(Locale.US, part.format, bandwidth))
                TIME -> builder.append(String.format(Locale.US, part.format, time))
            }
        }
        return builder.toString()
    }

    companion object {
        private const val REPRESENTATION_ID = "RepresentationID"
        private const val NUMBER = "Number"
        private const val BANDWIDTH = "Bandwidth"
        private const val TIME = "Time"

        fun compile(template: String): UrlTemplate {
            val parts = ArrayList<Part>()
            var i = 0
            while (i < template.length) {
                val open = template.indexOf('$', i)
                if (open < 0) {
                    parts.add(Part(template.substring(i)))
                    break
                }
                if (open > i) parts.add(Part(template.substring(i, open)))
                val close = template.indexOf('$', open + 1)
                if (close < 0) {
                    // An unclosed '$' is kept as text.
                    parts.add(Part(template.substring(open)))
                    break
                }
                val content = template.substring(open + 1, close)
                val name = content.substringBefore('%')
                when {
                    content.isEmpty() -> parts.add(Part("$"))
                    name == REPRESENTATION_ID || name == NUMBER || name == BANDWIDTH || name == TIME ->
                        parts.add(Part("", name, if (content.contains('%')) "%" + content.substringAfter('%') else "%01d"))
                    // An unknown identifier is kept as text.
                    else -> parts.add(Part(template.substring(open, close + 1)))
                }
                i = close + 1
            }
            return UrlTemplate(parts)
        }
    }
}
