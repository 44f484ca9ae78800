/*
 * Base type for a manifest stream item whose content is downloaded into a local file and read back
 * later. download hands off to downloadAndSave, which holds a mutex chosen by ManifestTypeHelper
 * for the item. If the file already exists, the copy is skipped; otherwise the source is streamed
 * into the file. The result is then checked against the expected size. contentBuffer serves the
 * content from a mirrored source, a pass-through source or the local file, in that order.
 * contentLength gives the matching size, reading the file length when downloadedBytes is still -1.
 */
package braneria.manifest

import app.braneria.throttle.SourcePipe
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import config.FileStore
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Buffer
import okio.BufferedSource
import okio.buffer
import java.io.IOException
import java.util.UUID

abstract class BaseStreamItem(
    val sourceUrl: String,
    val type: StreamItemType,
    open val manifestType: ManifestType
) {
    fun markPrepared() {
        prepared = true
    }

    /**
     * Returns the bytes written, or the existing file's contentLength, or 0 when localPath is null
     * or the written size differs from a known sizeInBytes.
     */
    open suspend fun download(source: BufferedSource, sizeInBytes: Long): Long {
        return downloadAndSave(this, source, sizeInBytes)
    }

    companion object {
        val globalMutex = Mutex()

        val readMutex = Mutex()

        val writeMutex = Mutex()

        private suspend fun downloadAndSave(streamItem: BaseStreamItem, source: BufferedSource, sizeInBytes: Long): Long {
            // Calls that get the same mutex run the exists check and the copy one at a time.
            val mutex = ManifestTypeHelper.mutexFor(streamItem)
            mutex.withLock {
                streamItem.downloadedBytes = streamItem.localPath?.let { path ->
                    if (FileStore.exists(path)) {
                        Logger.Forest.w("processAndSave found segment already written to disk $path of size ${streamItem.contentLength}")
                        // downloadedBytes still holds its earlier value here; if that is -1,
                        // contentLength reads the file length instead.
                        streamItem.contentLength
                    } else {
                        copyToFile(path, source)
                    }
                } ?: 0L
                // A short or long copy is deleted and reported as 0, so a later call sees no file
                // and downloads again. A result of 0 bytes is not treated as a mismatch and leaves
                // any empty file in place; an unknown expected size (0 or -1) is not checked.
                if (streamItem.downloadedBytes > 0L && sizeInBytes > 0L && streamItem.downloadedBytes != sizeInBytes) {
                    Logger.Forest.w("Download did not complete succesfully for segment: ${streamItem.sourceUrl.hashCode()}, expected size: $sizeInBytes, downloaded: ${streamItem.downloadedBytes} ")
                    streamItem.localPath?.let { path -> FileStore.deleteFile(path) }
                    streamItem.downloadedBytes = 0L
                } else {
                    Logger.Forest.d("Downloaded content ${streamItem.sourceUrl.hashCode()} with size $sizeInBytes")
                }
                // Because withLock is inline, this return leaves downloadAndSave directly.
                return streamItem.downloadedBytes
            }
        }

        /**
         * Copies in reads of at most 8192 bytes. An IOException thrown here passes out of
         * downloadAndSave and skips the size check, leaving the file as written.
         */
        private suspend fun copyToFile(path: String, source: BufferedSource): Long {
            val readBuffer = Buffer()
            var bytesCopied = 0L
            FileStore.openSink(path).use { sink ->
                while (true) {
                    // Checked before each read, so cancelling the coroutine stops the copy after
                    // at most one more chunk.
                    if (!currentCoroutineContext().isActive) { throw IOException("Cancelled") }
                    val read = source.read(readBuffer, 8192L)
                    if (read == -1L) break
                    sink.write(readBuffer, read)
                    sink.flush()
                    bytesCopied += read
                }
            }
            return bytesCopied
        }
    }

    val keySegments: LinkedHashMap<Int, Segment> = LinkedHashMap()
    open val subItems: LinkedHashMap<Int, Segment> = LinkedHashMap()
    /**
     * Random for each instance and part of the default local file name.
     */
    open val uuid: String = UUID.randomUUID().toString()
    var directory: String? = null
    var lastRequestTime: Long = -1L
    /**
     * The getter and setter lock on the instance, as isDownloadComplete and isContinuing do, so
     * status reads and writes from different threads do not interleave.
     */
    @get:Synchronized
    @set:Synchronized
    var processingStatus: StreamItemProcessingStatus = StreamItemProcessingStatus.Continuing
    @Synchronized
    fun isDownloadComplete(): Boolean =
        processingStatus == StreamItemProcessingStatus.AllSegmentsDownloaded ||
        processingStatus == StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded

    val isContinuing: Boolean
        @Synchronized get() = processingStatus == StreamItemProcessingStatus.Continuing

    var startOffset: Long = -1L
    var prepared = false
    var cancelled: Boolean = false
    /**
     * Built on first read and then cached. For example, directory "/cache" gives
     * "/cache/<label>-<uuid>.m3u8". If directory is still null at that time, the cached path
     * begins with "null".
     */
    open var localPath: String? = null
        get() {
            return field ?: run {
                val subDir = ManifestTypeHelper.typeLabel(manifestType)
                "$directory/$subDir-$uuid.m3u8".also { field = it }
            }
        }
    /**
     * -1 means the size is not known yet; contentLength then asks the file for its length.
     */
    var downloadedBytes: Long = -1L
    var attributes: Map<String, String> = emptyMap()
    open val entries: MutableList<Segment> = mutableListOf()
    var label: String = ""
    var contentType: String? = null
    var sequenceNumber: Long = -1L
    var mirroredSource: SourcePipe? = null
    var isPassThrough: Boolean = false
    var passThroughSource: BufferedSource? = null
    var passThroughLength: Long = -1L

    fun existsLocally(): Boolean = localPath?.let { FileStore.exists(it) } ?: false

    /**
     * Never throws for a missing file. A missing file or an unset path yields an empty Buffer, so
     * readers see zero bytes.
     */
    val contentBuffer: BufferedSource
        get() {
            val mirroredSource = mirroredSource
            if (mirroredSource != null) {
                Logger.Forest.v("MirroredSource content buffer used for URL: $sourceUrl.")
                // Each read of this property wraps the upstream in a new buffer.
                val upstream = mirroredSource.upstreamSource()
                return upstream.buffer()
            }

            val passThroughBuffer = passThroughSource
            if (passThroughBuffer != null) {
                Logger.Forest.v("Pass Through Source content buffer used for URL: $sourceUrl.")
                return passThroughBuffer
            }

            val path = localPath
            if (path != null) {
                return if (FileStore.exists(path)) {
                    FileStore.openSource(path)
                } else {
                    Logger.Forest.e("File $path does not exist. Returning empty BufferedSource for content buffer.")
                    Buffer()
                }
            } else {
                // Handle the case where localPath is null
                Logger.Forest.e("Local file path not set for $sourceUrl. Returning empty BufferedSource for content buffer.")
                return Buffer()
            }
        }

    /**
     * With a mirrored or pass-through source, the result is passThroughLength. Otherwise, when
     * downloadedBytes is -1, the file length is read and kept only if it is above 0; an empty file
     * leaves -1, so the next call reads the file again.
     */
    val contentLength: Long
        get() {
            var size: Long
            if (mirroredSource == null && passThroughSource == null) {
                val path = if (downloadedBytes == -1L) localPath else null
                if (path != null) {
                    size = FileStore.fileLength(path).also { length ->
                        if (length > 0L) { downloadedBytes = length }
                    }
                } else {
                    size = downloadedBytes
                }
            } else {
                size = passThroughLength
            }
            return size
        }

    /**
     * Always throws; stream items are not meant to be reclaimed.
     */
    open val reclaimableBytes: Long
        get() = throw IllegalStateException("StreamItems should never be removed.")
}
