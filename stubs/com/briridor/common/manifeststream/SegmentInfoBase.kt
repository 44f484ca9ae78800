// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.manifeststream

/**
 * A segment reference: its 1-based index, URL and byte range (-1 when there is none).
 * Readable both as properties and through getSegmentUrl()/getByteRangeLength(), as callers do.
 */
open class SegmentInfoBase(
    val index: Int,
    @get:JvmName("segmentUrl") val segmentUrl: String,
    val byteRangeStart: Int = -1,
    @get:JvmName("byteRangeLength") val byteRangeLength: Int = -1
) {
    fun getSegmentUrl(): String = segmentUrl

    fun getByteRangeLength(): Int = byteRangeLength
}
