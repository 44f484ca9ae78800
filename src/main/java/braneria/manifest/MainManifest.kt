package braneria.manifest

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType

/**
 * Provides the implementation of the primary media stream requested by a player. This stream contains
 * information about sub-manifests and segment data.
 */
class MainManifest: BaseStreamItem  {

    /**
     * Chooses the extension of the local URL: m3u8 when true, mpd when false.
     */
    var useHls: Boolean = true
    /**
     * Full-args constructor defines all required parameters for the MainManifest object.
     *
     * Use MainManifest#getLocalUrl to obtain a URL for content playback once created.
     *
     * @param manifestURL
     * @param cacheManagerInstanceId
     */
    internal constructor(manifestURL: String, cacheManagerInstanceId: String) :  super (manifestURL, StreamItemType.MainManifest,
        ManifestType.ManifestTypeMaster) {
        // The cache manager instance id is stored as this item's directory.
        directory = cacheManagerInstanceId
    }
    /** The remote directory of the manifest, for resolving relative URIs. */
    val manifestBaseUrl: String get() = ParserUtils.removeLastPathComponent(sourceUrl)
    fun getLocalUrl( port: Int) : String {
        val ext = if (useHls) "m3u8" else "mpd"
        val b = StringBuilder()
        b.append("http://localhost:")
            .append(port)
            .append("/")
            .append("virtualasset")
            .append(".$ext")
            .append("?").append("sa=1")
            .append("&").append("mid=")
            .append(uuid)
        return b.toString()
    }

}
