// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
// Helpers on a (not namespace-aware) XmlPullParser read with nextToken(), copying to an XmlSerializer.
package com.briridor.common.internal.dashparser

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

/** True on a START_TAG, of [name] when one is given. */
fun XmlPullParser.isStartTag(name: String? = null): Boolean =
    eventType == XmlPullParser.START_TAG && (name == null || this.name == name)

/** True on an END_TAG of [name]; the document ending first (a truncated MPD) throws, as the parser does not. */
fun XmlPullParser.isEndTag(name: String): Boolean {
    if (eventType == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("Unexpected end of document")
    return eventType == XmlPullParser.END_TAG && this.name == name
}

/** The value of the current tag's attribute [name], or null. */
fun XmlPullParser.getAttributeValue(name: String): String? {
    for (i in 0 until attributeCount) {
        if (getAttributeName(i) == name) return getAttributeValue(i)
    }
    return null
}

/** From the START_TAG of [tag], reads its text up to its END_TAG (where the parser stays), trimmed. */
fun XmlPullParser.parseNextText(tag: String): String {
    val startDepth = depth
    val text = StringBuilder()
    while (true) {
        when (nextToken()) {
            XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> text.append(this.text)
            XmlPullParser.END_TAG -> if (depth == startDepth && name == tag) break
            XmlPullParser.END_DOCUMENT -> break
        }
    }
    return text.toString().trim()
}

fun XmlPullParser.copyAllAttributes(serializer: XmlSerializer) {
    for (i in 0 until attributeCount) {
        serializer.attribute(getAttributeNamespace(i), getAttributeName(i), getAttributeValue(i))
    }
}

/** Copies the attributes with the values [modify] gives; an attribute it empties is left out. */
fun XmlPullParser.copyAndModifyAttributes(serializer: XmlSerializer, modify: (name: String, value: String) -> String) {
    for (i in 0 until attributeCount) {
        val value = getAttributeValue(i)
        val modified = modify(getAttributeName(i), value)
        if (modified.isEmpty() && value.isNotEmpty()) continue
        serializer.attribute(getAttributeNamespace(i), getAttributeName(i), modified)
    }
}

/**
 * On a START_TAG copies the whole element up to and including its END_TAG, where the parser is
 * left; on any other token copies just that token.
 */
fun XmlPullParser.copyTagRecursive(serializer: XmlSerializer) {
    copyToken(serializer)
    if (eventType != XmlPullParser.START_TAG) return
    val startDepth = depth
    while (true) {
        val type = nextToken()
        if (type == XmlPullParser.END_DOCUMENT) return
        copyToken(serializer)
        if (type == XmlPullParser.END_TAG && depth == startDepth) return
    }
}

private fun XmlPullParser.copyToken(serializer: XmlSerializer) {
    when (eventType) {
        XmlPullParser.START_TAG -> {
            serializer.startTag(namespace, name)
            copyAllAttributes(serializer)
        }
        XmlPullParser.END_TAG -> serializer.endTag(namespace, name)
        XmlPullParser.TEXT -> serializer.text(text)
        XmlPullParser.CDSECT -> serializer.cdsect(text)
        XmlPullParser.ENTITY_REF -> serializer.entityRef(name)
        XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(text)
        XmlPullParser.COMMENT -> serializer.comment(text)
        XmlPullParser.PROCESSING_INSTRUCTION -> serializer.processingInstruction(text)
        XmlPullParser.DOCDECL -> serializer.docdecl(text)
    }
}
