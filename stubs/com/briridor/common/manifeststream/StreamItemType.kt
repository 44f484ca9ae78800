// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.manifeststream

/** The role of a stream item: main manifest, sub-manifest, segment, key, DASH representation. */
enum class StreamItemType {
    MainManifest,
    SubManifest,
    Segment,
    EncryptionSegment,
    DASHRepresentation
}
