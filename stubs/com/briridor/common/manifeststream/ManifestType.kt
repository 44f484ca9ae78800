// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.manifeststream

/** The kind of content a manifest or stream item holds. */
enum class ManifestType {
    ManifestTypeMaster,
    ManifestTypeBitrate,
    ManifestTypeAudio,
    ManifestTypeCC,
    HlsManifestTypeIframe,
    ManifestTypeApplication
}
