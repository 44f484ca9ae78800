/*
 * Represents the top-level HLS manifest. It has no attributes and is marked prepared and finished
 * as soon as it is constructed.
 */
package braneria.manifest

internal class HlsManifest(
    sourceUrl: String,
    basePathURL: String
) : BaseManifest(sourceUrl, "", emptyMap(), basePathURL) {

    init {
        this.finished = true
        this.prepared = true
    }

    override val isFinished get() = finished

    override fun markFinished() {
        finished = true
    }

    override fun computeBitrate(): Long {
        // No bitrate parsed into a Long can exceed this value.
        return Long.MAX_VALUE
    }

    override fun computeCodecs(): String {
        return "unknown"
    }
}
