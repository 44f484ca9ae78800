/*
 * Failure kinds: network, parameters, proxy start, manifest parsing, authentication, playback.
 */
package com.briridor.braneria

enum class BraneRiaError {
    NetworkError,
    ParameterError,
    ProxyStartFailureError,
    ManifestParsingFailureError,
    SubManifestParsingFailureError,
    NotAuthenticatedError,
    PlaybackFailureError

}
