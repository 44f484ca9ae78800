package braneria.manifest

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import java.text.DateFormat

/**
 * Common base for bitrate sub-manifest streams.
 *
 *
 * A stream may have a parent stream. When it does, its root bitrate, selection state,
 * index and items are taken from the parent.
 *
 *
 * Each segment request may count as a unique web server request.
 */
abstract class VideoStream(sourceUrl: String, bitrateManifest: String, attributes: Map<String, String>, basePathURL: String) : StreamItem(sourceUrl, StreamItemType.SubManifest, ManifestType.ManifestTypeBitrate, attributes, basePathURL) {

    val playlistName: String

    var parent: VideoStream? = null
    var finished = false

    /**
     * Computed once on first read and then fixed. A subclass must have everything computeBitrate
     * needs in place before bitrate, rootBitrate or toString is first used.
     */
    val bitrate: Long by lazy { computeBitrate() }
    val codecs: String by lazy { computeCodecs() }
    var targetDuration: Int = 0

    open val isFinished: Boolean
        get() {
            return finished
        }

    val rootBitrate: Long
        get() {
            // Falls back to this stream's own bitrate when there is no parent.
            return parent?.bitrate ?: bitrate
        }

    init {
        this.playlistName = bitrateManifest
    }

    var isThrottled: Boolean
        get() {
            // With a parent, reads and writes go to the parent (and on to its own parent), so this
            // stream's own flag keeps whatever value it had before the parent was set.
            return if (parent != null) parent!!.isThrottled else selected
        }
        set(value) {
            if (parent != null) {
                parent!!.isThrottled = value
            } else {
                selected = value
            }
        }

    var index: Int
        get() {
            // Same delegation as isThrottled: while a parent is set, ownIndex is never changed.
            return if (parent != null) parent!!.index else ownIndex
        }
        set(value) {
            if (parent != null) {
                parent!!.index = value
            } else {
                ownIndex = value
            }
        }

    override val entries: MutableList<Segment>
        get() = parent?.entries ?: super.entries

    fun hasOwnDownload() = parent == null

    fun linkSibling(s: VideoStream?) { parent = s }

    fun resetSegmentTracking() { parent = null }

    open fun markFinished() {
        finished = true
    }

    @Synchronized
    fun recordRequest(segmentIndex: Int) {
        // segmentIndex is 1-based, so segment 1 maps to items[0]. A value of 0 or one above
        // items.size throws.
        val arrayIndex = segmentIndex - 1

        // Increment the mediaSequence the first time this segment is asked for, it won't grow while re issuing requests
        if (entries[arrayIndex].attempts == 0) {
            // Counts distinct segments requested. Going past items.size is only logged, never
            // rejected.
            mediaSequence++
            if (mediaSequence > entries.size) {
                Logger.Forest.w("Exceeded possible number of unique web server requests!")
            }
        }

        // Counts every call, retries included, unlike mediaSequence.
        lookAheadCount++

        // Increment attempts.
        entries[arrayIndex].attempts++
    }

    private var selected: Boolean = false
    private var ownIndex: Int = 0

    abstract fun computeBitrate(): Long

    abstract fun computeCodecs(): String

    abstract fun getResolution(): String


    override fun toString(): String {
        return this.javaClass.simpleName + " Bitrate: " + bitrate + " Codecs: " + codecs + " sourceUrl: " + sourceUrl + " Requested: " + DateFormat.getDateInstance().format(lastRequestTime)
    }
}
