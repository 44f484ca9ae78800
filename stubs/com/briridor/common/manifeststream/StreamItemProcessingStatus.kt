// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.manifeststream

/** How far the read-ahead of a stream item has come. */
enum class StreamItemProcessingStatus {
    Continuing,
    AllSegmentsDownloaded,
    AllSegmentsWithSomeAlternativeSegmentsDownloaded,
    SegmentLookaheadTerminated
}
