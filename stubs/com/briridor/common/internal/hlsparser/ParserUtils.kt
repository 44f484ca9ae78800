// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.hlsparser

import java.net.URI
import java.net.URISyntaxException
import java.net.URL

/** URL helpers for playlist and MPD references. */
object ParserUtils {

    /** The last path segment with its query, e.g. "a.m3u8?x=1"; "" when the path ends in '/'. */
    fun lastPathComponent(url: String): String {
        val path = url.substringBefore('?')
        val query = if (url.contains('?')) "?" + url.substringAfter('?') else ""
        // For an absolute URL only the part after the authority is the path.
        val localPath = if (path.contains("://")) path.substringAfter("://").let { if (it.contains('/')) it.substring(it.indexOf('/')) else "" } else path
        val last = localPath.substringAfterLast('/')
        return if (last.isEmpty()) "" else last + query
    }

    /** scheme://authority/directory/ of [url], query dropped; MalformedURLException when it is no URL. */
    fun removeLastPathComponent(url: String): String {
        val parsed = URL(url)
        return "${parsed.protocol}://${parsed.authority ?: ""}${parsed.path.substringBeforeLast('/', "")}/"
    }

    /** [path] resolved against [base] taken as a directory; an absolute URL is returned unchanged. */
    fun uriFromBaseAndPath(base: String, path: String): String {
        val directory = if (base.endsWith("/")) base else "$base/"
        return try {
            URI(directory).resolve(URI(path)).toString()
        } catch (e: URISyntaxException) {
            // Characters URI rejects (spaces, braces): join the text instead.
            when {
                path.contains("://") -> path
                path.startsWith("/") -> URL(directory).let { "${it.protocol}://${it.authority ?: ""}$path" }
                else -> directory + path
            }
        }
    }
}
