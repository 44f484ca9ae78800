// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.manifeststream

/**
 * A segment reference: its 1-based index, URL and byte range (-1 when there is none).
 */
open class SegmentInfoBase(
    val index: Int,
    val segmentUrl: String,
    val byteRangeStart: Int = -1,
    val byteRangeLength: Int = -1
)
