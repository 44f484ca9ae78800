/*
 * Provides the base for stream items that own a segment list and track how many of those segments
 * have downloaded. Downloading reads the item's playlist through HlsPlaylistRewriter and reports
 * the item's downloadedBytes on success. Each segment download is counted once under a mutex. When
 * the count reaches the number of entries, the status becomes AllSegmentsDownloaded and the
 * config's progress callback runs. processLookAhead later sets a terminal status for items that
 * stopped short of that.
 */
package braneria.manifest

import app.hls.playlist.HlsPlaylistRewriter
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.braneria.BraneRiaConfigImpl
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.BufferedSource

/**
 * Base stream item that holds a list of segments and counts their downloads.
 */
abstract class StreamItem(sourceUrl: String, type: StreamItemType, manifestType: ManifestType, attributes:Map<String, String>, basePathUrl: String): BaseStreamItem(sourceUrl, type, manifestType) {
    open val uniqueId = ""
    open val identifier = ""
    /**
     * Serializes countSegmentDownload so concurrent coroutines cannot count a segment twice or
     * race on the counters.
     */
    private val lock = Mutex()
    var downloadCount = 0
    var lookAheadCount = 0
    var mediaSequence = 0
    /** The remote base for relative URIs; directory is the local cache directory. */
    val baseUrl: String = basePathUrl
    /**
     * Same list as entries, not a copy.
     */
    val segments: MutableList<Segment> get() = entries

    /**
     * Always ignores sizeInBytes; the result is the byte count reported by a successful playlist
     * read.
     */
    final override suspend fun download(source: BufferedSource, sizeInBytes: Long): Long {
        return readBytesSize(this, source)
    }

    companion object {
        suspend fun readBytesSize(self: StreamItem, source: BufferedSource): Long {
            val reader = HlsPlaylistRewriter(source, self)
            // Only a successfully read playlist reports its downloaded bytes
            return reader.readPlaylist().let {
                if(it.success) self.downloadedBytes else 0L
            }
        }
    }

    /**
     * Runs after the BaseStreamItem constructor, so these base properties are set before any subclass
     * initializer reads them.
     */
    init {
        this.attributes = attributes
    }

    /**
     * index is 1-based: entry index-1 is updated, so index must lie between 1 and entries.size.
     */
    suspend fun countSegmentDownload(config: BraneRiaConfigImpl, index: Int, lookAheadVal: Boolean, byteCount:Long) {
        lock.withLock {
            if(entries[index-1].downloadedBytes !=0L) {
                // don't increment download count again
                if(config.braneRiaLoggingEnabled) {
                    Logger.v("Skipped incrementing download count for segment ${entries[index-1].segmentUrl}. Already counted with filesize of ${entries[index-1].downloadedBytes}.")
                }

                return
            } else {
                downloadCount++
                if(lookAheadVal) {
                    config.lookAheadSegmentDownloadCount++
                }

                // Recording the size marks the segment as counted for later calls.
                entries[index-1].downloadedBytes = byteCount
                if(entries[index-1].cached) {
                    config.updateSegmentsCached(index-1)
                }
            }
            // Example: with 4 entries, counting the fourth distinct index makes downloadCount 4
            // and sets AllSegmentsDownloaded.
            if(entries.size == downloadCount) {
                processingStatus = StreamItemProcessingStatus.AllSegmentsDownloaded
                if(this is VideoStream) {
                    config.bitrateProgress(this)
                } else {
                    config.otherProgress()
                }
            }
        }
    }

    /**
     * The lookAheadCount parameter shadows the field. Example with 10 entries and 7 downloads: a
     * count of 3 gives 10 >= 10 and AllSegmentsWithSomeAlternativeSegmentsDownloaded, while a
     * count of 2 gives SegmentLookaheadTerminated. A count of 0 changes the status only when
     * lookAheadBehindPlayer is set.
     */
    fun processLookAhead(config: BraneRiaConfigImpl, lookAheadCount: Int) {
        if(entries.size != downloadCount) {
            if(lookAheadCount>0) {
                if(downloadCount + lookAheadCount >= entries.size) {
                    processingStatus = StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
                } else {
                    processingStatus = StreamItemProcessingStatus.SegmentLookaheadTerminated
                }
            } else {
                if(config.lookAheadBehindPlayer) {
                    processingStatus = StreamItemProcessingStatus.SegmentLookaheadTerminated
                }
            }
        } else {
            // If every entry is counted but isDownloadComplete is false, this only logs and leaves
            // the status as it is.
            if(!this.isDownloadComplete()) {
                Logger.v("Processing should be complete for $this!")
            }
        }

    }
}
