package braneria.manifest

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import config.FileStore
import java.text.DateFormat

/**
 * A single downloadable segment of a stream item.
 */
class SegmentItem(segmentInfo: Segment, manifestType: ManifestType, parent: StreamItem, cacheManagerInstanceId: String): BaseStreamItem(segmentInfo.segmentUrl, StreamItemType.Segment, manifestType) {

    /** The segment index */
    val segmentIndex = segmentInfo.index

    /** The outer segment data length in bytes */
    val byteRangeLength = segmentInfo.byteRangeLength

    /** The outer segment offset in bytes */
    val byteRangeStart = segmentInfo.byteRangeStart

    /** The bitrate of the parent video stream */
    var bitrate = -1L

    /** The root bitrate of the parent video stream */
    var rootBitrate = -1L

    /** A hint on the filename to use */
    val localFileHint: String? = segmentInfo.localFileHint

    /** The parent stream */
    val parent = parent

    /** Whether this segment is a key file */
    val keySegment = segmentInfo.key

    /** Whether this is an alternative segment */
    val alternative = segmentInfo.alternative

    /** Whether the parent is a video stream */
    val video : Boolean

    /** The audio group id of the parent audio item */
    var audioGroupId: String? = null

    /** The audio name of the parent audio item */
    var audioName: String? = null

    /**
     * A negative start or non-positive length means the segment is a whole file rather than a byte
     * range.
     */
    fun hasByteRange(): Boolean {
        return byteRangeStart >= 0 && byteRangeLength > 0
    }

    val isVideo get() = video
    val isKeySegment get() = keySegment
    val isAlternative get() = alternative

    /** Counts toward the player's segment requests: video media, not keys. */
    fun isCountedRequest() = video && !keySegment

    /**
     * The parent stream key if specified - this may just be the uuid
     */
    val parentStreamKey: String
        // For DASH representations this is the stream key if one was set.
        get() = parent.uuid

    /** Set once the path is built or assigned; the base getter always yields a default path. */
    private var pathBuilt = false

    /** The local path, built on first access */
    override var localPath: String?
        get() {
            // Built lazily because the path depends on localDirectory and parent details that may
            // only be ready after construction.
            if (!pathBuilt) {
                updateLocalPath()
            }
            return super.localPath
        }
        set(value) {
            pathBuilt = true
            super.localPath = value
        }

    override val reclaimableBytes: Long
        get() {
            val info = localPath
            // Counts bytes only when the file is actually on disk; a missing or unbuilt path gives
            // 0.
            return if (contentLength > 0 && info!=null && FileStore.exists(info)) contentLength else 0L
        }

    init {
        directory = cacheManagerInstanceId
        if(parent is VideoStream) {
            this.video = true
            // The stream's bitrate and its root bitrate, which falls back to the
            // stream's own bitrate when there is no parent stream.
            this.bitrate = parent.bitrate
            this.rootBitrate =  parent.rootBitrate
        } else if(parent is AudioMediaItem) {
            this.video = false
            this.audioGroupId = parent.audioGroupId
            this.audioName = parent.audioName
        } else {
            this.video = false
        }
    }


    override fun toString(): String {
        return "${SegmentItem::class.java.simpleName} ${ManifestTypeHelper.typeLabel(manifestType)}:$bitrate ${ if(keySegment) "-key-" else if(video) "video" else "audio" } $sourceUrl ${DateFormat.getDateInstance().format(sequenceNumber)}"
    }

    /**
     * Builds the local file path from the file hint, key flag or stream details.
     */
    fun updateLocalPath() {
        var fileName = ParserUtils.lastPathComponent(sourceUrl)
        val path = if (!localFileHint.isNullOrEmpty()) {
            // Always true in this branch, since the hint was checked non-empty above.
            val prefix = if (localFileHint.length > 0) "$localFileHint-" else ""
            "$directory/$prefix$fileName"
        } else if (keySegment) {
            "$directory/KEY-$uuid.BIN"
        } else {
            if (hasByteRange()) {
                // Byte-range segments share one URL, so the range is added to keep file names
                // distinct, e.g. seg.mp4-0-1000.
                fileName = "$fileName-$byteRangeStart-$byteRangeLength"
            }
            // Index and end time keep video segment names distinct across streams that share file
            // names.
            val prefix = if (video) {
                "vs-$segmentIndex-$rootBitrate"
            } else {
                val groupId = audioGroupId
                val name = audioName
                if (groupId != null && name != null) {
                    "as-ag-an-$segmentIndex-$groupId-$name"
                } else if (groupId != null) {
                    "as-ag-$segmentIndex-$groupId"
                } else {
                    "s"
                }
            }
            "$directory/$prefix-$fileName"
        }
        // Goes through the overridden setter; after this, the getter no longer rebuilds.
        localPath = path
    }

}
