/*
 * Finds stream items in a per-session local cache or downloads them, and drives read-ahead of
 * later segments. The main path is findOrDownloadStream, which checks cancellation, local
 * presence, network state and backup-level hits before calling downloadStreamItem.
 * downloadStreamItem either writes the response to disk or hands the open source on as a mirrored
 * or pass-through stream. Foreground requests go through the priority buffer; background
 * read-ahead goes through the cache buffer. processStreamItem first replays the segments held in
 * queuedRequests, which are only released after markNetworkUnavailable was called, and cancel sets
 * a flag that later find requests check.
 */
package app.cache.readahead

import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.DefaultError
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.BraneRiaErrorCode
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import com.briridor.braneria.BraneRiaConfigImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import braneria.manifest.StreamItem
import braneria.manifest.SegmentItem
import braneria.manifest.BaseStreamItem
import braneria.manifest.VideoStream
import braneria.manifest.StreamItemCacheChecker.hasCachedSegment
import braneria.manifest.Segment
import app.call.LoggingInterceptor
import app.call.SegmentBuffer
import okhttp3.Request
import app.braneria.throttle.SourcePipe
import config.FileStore
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

class StreamCacheManager(internal val config: BraneRiaConfigImpl,
                         private val eventRepository: IEventRepository?,
                         internal val readAheadDispatcher: CoroutineDispatcher,
                         cacheQueue: SegmentBuffer?,
                         priorityQueue: SegmentBuffer?) {

    /**
     * Random per instance and assigned as the directory of every item this class handles, so
     * cached files of one manager stay apart; hasCachedSegment also receives it.
     */
    val sessionId = UUID.randomUUID().toString()
    /**
     * Raised by every onSegmentRequest call; findOrDownloadStream uses its multiples of 50 to
     * start read-ahead on cache hits.
     */
    val requestCount: AtomicInteger = AtomicInteger(0)

    /** Start time of first request */
    internal var startTime = -1L
    /**
     * Set only by cancel and never reset in this class; findOrDownloadStream returns false once it
     * is true.
     */
    private var cancelled = false
    internal val isShutdown get() = cancelled

    /** List of segments waiting to be downloaded */
    internal val queuedRequests = ArrayList<SegmentItem>()
    /**
     * Guards queuedRequests together with the networkUnavailable check-and-reset in
     * processQueuedRequests.
     */
    internal val queueMutex = Mutex()

    /**
     * Used for background read-ahead downloads; foreground finds use priorityQueue instead.
     */
    internal val cacheQueue: SegmentBuffer
    private val priorityQueue: SegmentBuffer

    @get:Synchronized
    var isNetworkReady = false

    //region Preferred video stream
    /** Video stream used for read-ahead processing. */
    private var preferredVideoStream: VideoStream? = null

    /**
     * The first call stores the stream; later calls replace it only when the bitrate differs, so a
     * different stream with the same bitrate keeps the old one. A mismatch with
     * config.preferredVideoStream is logged but does not stop the update.
     */
    @Synchronized
    fun updatePreferredVideoStream(stream: VideoStream) {
        preferredVideoStream?.let { existingStream ->
            if (stream != config.preferredVideoStream) {
                Logger.Forest.e("Expected last preferred video stream to be the same as preferred video stream!")
            }

            if (existingStream.bitrate != stream.bitrate) {
                if (config.braneRiaLoggingEnabled) {
                    Logger.Forest.v("Preferred video stream has changed. Bitrate changed from " + existingStream.bitrate + " to " + stream.bitrate + ".")
                }
                preferredVideoStream = stream
            }
        } ?: let {
            preferredVideoStream = stream
            if (config.braneRiaLoggingEnabled) {
                Logger.Forest.v("Using bitrate " + stream.bitrate + " for reading-ahead processing of preferred video stream.")
            }
        }
    }
    //endregion

    private var networkUnavailable = false
    internal val isNetworkUnavailable get() = networkUnavailable

    /**
     * Once set, findOrDownloadStream stops at local misses and downloadStreamItem refuses to
     * start; processQueuedRequests clears it again.
     */
    internal fun markNetworkUnavailable() {
        networkUnavailable = true
    }

    init {
        // When no buffer is injected, a default is built with its own LoggingInterceptor. The name
        // suffix tells the cache and priority clients apart in logs.
        this.cacheQueue = cacheQueue ?: SegmentBuffer(
                1, 3, LoggingInterceptor(config, StreamCacheManager::class.java.name + "(cache)")
        )

        this.priorityQueue = priorityQueue ?: SegmentBuffer(
                5, 5, LoggingInterceptor(config, StreamCacheManager::class.java.name + "(priority)")
        )
    }

    /**
     * Counts a segment request and updates the look-ahead segment download count.
     */
    fun onSegmentRequest(segment: SegmentItem) {
        // This count rises for every call, whatever the segment's rootBitrate.
        requestCount.incrementAndGet()

        // Only segments with a rootBitrate of -1 use up the look-ahead download budget.
        if (segment.rootBitrate == -1L) {
            if (config.braneRiaLoggingEnabled && config.lookAheadMaximumVideoSegmentDownloadCountReached) {
                Logger.Forest.v("Additional segment may be cached.")
            }

            // Count down the look-ahead download budget, never below zero
            config.lookAheadSegmentDownloadCount = config.lookAheadSegmentDownloadCount - 1
            // With a budget of 0 the decrement gives -1, which is logged as a bookkeeping error
            // and put back to 0.
            if (config.lookAheadSegmentDownloadCount < 0) {
                Logger.Forest.e("Bookkeeping error, lookahead segment download count went negative, resetting to 0.")
                config.lookAheadSegmentDownloadCount = 0
            }
        }
    }

    /**
     * Bitrate manifests use the video control and audio manifests the audio control; every other
     * manifest type falls to the other-stream control.
     */
    internal fun getCacheProcessingControl(streamItem: BaseStreamItem): CacheProcessingControl {
        return when (streamItem.manifestType) {
                ManifestType.ManifestTypeBitrate -> config.videoStreamCacheProcessingControl
                ManifestType.ManifestTypeAudio -> config.audioStreamCacheProcessingControl
                else -> config.otherStreamCacheProcessingControl
            }
    }

    /**
     * Downloads [streamItem] and if successful calls streamItem.markPrepared().
     * Returns a successful [CacheResult] if the download succeeds.
     */
    private suspend fun downloadStreamItem(streamItem: BaseStreamItem, cacheQueue: SegmentBuffer, isForeground: Boolean, mirrorSource: Boolean): CacheResult {
        // Starts as a failure with 0 bytes, so each early return below reports failure.
        var result = CacheResult(false, 0L)
        // No request is built or sent when the coroutine is cancelled or the network is flagged
        // unavailable.
        if (!coroutineContext.isActive || networkUnavailable) {
            Logger.Forest.d("Download stream cannot execute - network unavailable or cancelling")
            return result
        }

        try {
            streamItem.directory = sessionId

            var request = Request.Builder()
                    .tag(streamItem)
                    .url(streamItem.sourceUrl)
                    .build()
            // The Range end is inclusive: a start of 1000 with length 500 gives "bytes=1000-1499".
            if (streamItem is SegmentItem && streamItem.hasByteRange()) {
                request = request.newBuilder()
                        .addHeader("Range", "bytes=${streamItem.byteRangeStart}-${streamItem.byteRangeStart + streamItem.byteRangeLength - 1}")
                        .build()
            }

            Logger.Forest.v("Attempting to download stream item from: " + streamItem.sourceUrl + " to " + streamItem.localPath)

            // A null response fails quietly, without calling handleDownloadError.
            val response = cacheQueue.execute(request) ?: return result

            // Headroom is taken in MiB and turned into bytes; sub-manifests skip the space check.
            // When space is short, background downloads close the source and fail, while
            // foreground ones go on as pass-through.
            if (streamItem.type != StreamItemType.SubManifest
                    && !FileStore.hasEnoughSpace(response.expectedSize, config.headroom * 1048576L)) {
                streamItem.isPassThrough = true
                if (!isForeground) {
                    response.source.close()
                    Logger.Forest.d("Insufficient available disk space for " + streamItem.sourceUrl + ", cache processing will be cancelled.")
                    return result
                }
                Logger.Forest.d("Insufficient available disk space for " + streamItem.sourceUrl + ", passing through request to player.")
            }

            // && binds tighter than ||, so this is (mirroring and not a sub-manifest) or
            // pass-through; with mirroring on, a pass-through item still takes the mirror branch.
            if (mirrorSource && streamItem.type != StreamItemType.SubManifest || streamItem.isPassThrough) {
                if (mirrorSource) {
                    streamItem.mirroredSource = SourcePipe(response.source)
                    Logger.Forest.v("MirroredSource created for URL: " + streamItem.sourceUrl + ", size " + response.expectedSize + ".")
                } else {
                    streamItem.passThroughSource = response.source
                    Logger.Forest.v("Pass Through Source created for URL: " + streamItem.sourceUrl + ", size " + response.expectedSize + ".")
                }
                // The source stays open here for its consumer, and success is reported with the
                // expected size although nothing is written to disk.
                streamItem.passThroughLength = response.expectedSize
                result = CacheResult(true, response.expectedSize)
            } else {
                // use closes the response source even when download throws. The result is
                // marked successful only if bytes were written and the file is present afterwards.
                response.source.use { source ->
                    val bytesDownloaded = streamItem.download(source, response.expectedSize)
                    if (bytesDownloaded > 0 && streamItem.existsLocally()) {
                        streamItem.markPrepared()
                        result = CacheResult(true, bytesDownloaded)
                    }
                }
            }
        } catch (e: Exception) {
            // The exception is not rethrown; result keeps the value it had when the exception was
            // thrown, normally the failed default.
            handleDownloadError(streamItem, isForeground, e)
        }

        return result
    }

    /**
     * Foreground failures are logged and reported as error events, background ones as warnings;
     * without an event repository only an error log line is written.
     */
    private fun handleDownloadError(streamItem: BaseStreamItem, isForeground: Boolean, e: Exception) {
        // these file/lineNum will be for this try/catch block, not the file/line where the error occurred
        val exceptions = Throwable().stackTrace
        val sourceFile = exceptions[0].fileName
        val lineNumber = exceptions[0].lineNumber
        val description = "Failed to download segment from: " + streamItem + " - " + e.message
        val errorCode = BraneRiaErrorCode.SEGMENT_CREATION_FAILURE

        if (eventRepository != null) {
            val defaultError = DefaultError(sourceFile, lineNumber, errorCode, description)
            if (isForeground) {
                Logger.Forest.e("Failed to download segment from: " + streamItem.sourceUrl + " (" + streamItem.sourceUrl.hashCode() + ") " + e.message)
                eventRepository.createDownloadErrorEvent(null, null, defaultError)
            } else {
                Logger.Forest.w("Failed to download segment from: " + streamItem.sourceUrl + " (" + streamItem.sourceUrl.hashCode() + ") " + e.message)
                eventRepository.createDownloadWarningEvent(null, null, defaultError)
            }
        } else {
            val errorStatus = if (isForeground) "error" else "warning"
            val msg = "Unable to create download $errorStatus event: Source $sourceFile ($lineNumber) $errorCode $description"
            Logger.Forest.e(msg)
        }
    }

    /**
     * Only non-alternative video segments qualify; the parent, found by uuid, must be a
     * VideoStream or the casts throw. It asks whether the same segment index is cached at the
     * configured backup video level.
     */
    fun isCachedAtBackupLevel(streamItem: BaseStreamItem): Boolean {
        // Perform a check for cache-hit at the backup stream/segment level.
        if (streamItem is SegmentItem && streamItem.isVideo && !streamItem.isAlternative) {
            val parent = config.findItemForUuid(streamItem.parent.uuid) as StreamItem

            return hasCachedSegment(streamItem.segmentIndex, parent.contentType, (parent as VideoStream).bitrate, config.lookAheadBackupVideoLevel, config, sessionId)
        }

        return false
    }

    suspend fun processQueuedRequests() {
        // Under the lock, the queue is copied and cleared and the flag reset only when the network
        // was flagged unavailable; otherwise the queued items stay where they are.
        val requestList: List<SegmentItem> = queueMutex.withLock{
            if(networkUnavailable) {
                networkUnavailable = false
                ArrayList(queuedRequests).apply {
                    queuedRequests.clear()
                }
            } else {
                emptyList()
            }
        }

        if(requestList.isEmpty()) return

        if (config.braneRiaLoggingEnabled) {
            Logger.Forest.v("Network connected and ready to process queued look-ahead requests.\nStreamItems:\n${requestList}")
        }

        // Each item goes through processStreamItem, whose own processQueuedRequests call finds the
        // flag already cleared and returns at once, so the replay does not nest.
        requestList.forEach { streamItem ->
            processStreamItem(streamItem)
        }
    }

    suspend fun processStreamItem(streamItem: BaseStreamItem) {
        // Runs on the read-ahead dispatcher as a background find, so it uses the cache buffer,
        // never mirrors and may skip on a backup-level hit.
        withContext(readAheadDispatcher) {
            processQueuedRequests()
            findOrDownloadStream(streamItem, false)
        }
    }

    /** Resumes the requests queued while the network was unavailable. */
    suspend fun startLookahead() = LookaheadStartLambda(this)()

    /** Stops all cache processing and shuts its download pools down; later find requests return false. */
    fun cancel(reason: CancelReason) {
        // The flag is set before the buffers are closed, so find requests that start during
        // shutdown return false instead of using a closed buffer.
        cancelled = true
        config.cancelCacheProcessingJobs(reason)
        cacheQueue.close()
        priorityQueue.close()
    }

    /** Starts read-ahead from a served segment without waiting for it. */
    fun refreshSegment(segment: SegmentItem) {
        // A fresh scope is built on each call, so the job is not tied to the caller and is not
        // cancelled with it.
        CoroutineScope(readAheadDispatcher).launch {
            ReadAheadJob(segment, this@StreamCacheManager).run()
        }
    }

    /** Launches a read-ahead job for the candidate once its launch checks pass. */
    internal suspend fun processCandidate(candidate: SegmentItem) = coroutineScope {
        with(ReadAheadLaunchCoroutine(this@StreamCacheManager, getCacheProcessingControl(candidate), candidate)) { run() }
    }

    /** Runs one read-ahead pass for the candidate, the body of a launched job. */
    internal suspend fun queueSegmentOnDispatcher(candidate: SegmentItem, control: CacheProcessingControl) = withContext(readAheadDispatcher) {
        with(ReadAheadProcessingCoroutine(this@StreamCacheManager, control, candidate)) { run() }
    }

    /** Selects up to [limit] segments of [stream] from [startIndex], with the count of those already cached. */
    internal suspend fun handleStreamItemOnDispatcher(stream: StreamItem, startIndex: Int, limit: Int): Pair<List<Segment>, Int> = withContext(readAheadDispatcher) {
        LookaheadSelectLambda(stream, startIndex, limit, this@StreamCacheManager)(this)
    }

    /**
     * Returns true on a local hit (even with cache requests disabled), on a background
     * backup-level hit or on a successful download; returns false when inactive, cancelled,
     * offline without a local copy or when the download fails.
     */
    suspend fun findOrDownloadStream(streamItem: BaseStreamItem, isForeground: Boolean = true): Boolean {
        Logger.Forest.d("Cache find request started: " + streamItem.sourceUrl.hashCode())

        if (!coroutineContext.isActive) {
            return false
        }

        // Recorded once, on the first find request, even if that request then returns early.
        if (startTime < 0) {
            startTime = System.currentTimeMillis()
        }

        if (cancelled) {
            return false
        }

        // Set before existsLocally so the lookup resolves under this session's directory.
        streamItem.directory = sessionId

        // Already downloaded
        if (streamItem.existsLocally() && streamItem.prepared) {
            // With cache requests disabled a hit still returns true but is neither counted nor
            // timestamped and starts no read-ahead.
            if(config.disableCacheRequests) {
                if (config.braneRiaLoggingEnabled) {
                    Logger.Forest.d("Found stream cache-hit but cache requests are disabled. item: " + streamItem.sourceUrl)
                }
            }
            else {
                if (config.braneRiaLoggingEnabled) {
                    Logger.Forest.d("Found stream cache-hit. item: " + streamItem.sourceUrl)
                }
                if (streamItem is SegmentItem && streamItem.isCountedRequest()) {
                    onSegmentRequest(streamItem)
                }

                streamItem.lastRequestTime = System.currentTimeMillis()

                // Read-ahead runs when the count is a multiple of 50, including 0 before any
                // counted request; a hit that is not counted leaves the count unchanged, so
                // repeated hits at 50 each trigger it.
                if (isForeground && requestCount.get() % 50 == 0) {
                    processStreamItem(streamItem)
                }
            }
            return true
        } else if (networkUnavailable) {
            if (config.braneRiaLoggingEnabled) {
                Logger.Forest.v("Network unavailable. Will look for alternative stream for item: " + streamItem.sourceUrl)
            }

            return false
        }

        // Items whose download is already complete must never reach the download path; this throws
        // instead.
        if (streamItem.isDownloadComplete()) {
            throw IllegalStateException("Inline stream item should not be downloaded here.")
        }

        if (!coroutineContext.isActive) {
            return false
        }

        // Only background finds skip the download when the backup level already holds the segment,
        // and they report success.
        if (!isForeground && isCachedAtBackupLevel(streamItem)) {
            Logger.Forest.v("Skipped lookahead download. Suitable segment now exists. StreamItem: $streamItem")
            return true
        }

        val diskSpaceAvailableBeforeDownload = FileStore.describeAvailableSpace
        Logger.Forest.d("Disk space before download of " + streamItem.sourceUrl.hashCode() + ":  " + diskSpaceAvailableBeforeDownload)

        // Mirroring applies only to foreground finds with mirroring configured; background finds
        // use the cache buffer.
        val mirrorSource = isForeground && config.mirrorSource
        val cacheQueue = if(isForeground) priorityQueue else cacheQueue

        val downloadResult = downloadStreamItem(streamItem, cacheQueue, isForeground, mirrorSource)

        if (!downloadResult.success) {
            // Partial file clean-up
            val localPath = streamItem.localPath
            // Only items that were meant to be written to disk can leave a partial file;
            // pass-through and mirrored items never create one.
            if (!streamItem.isPassThrough && !mirrorSource
                    && localPath != null && FileStore.deleteFile(localPath)) {
                Logger.Forest.v("Removed partial download for file: " + localPath)
            }
        } else {
            // Pass-through and mirrored items are not written to disk
            if (!streamItem.isPassThrough && !mirrorSource) {
                // Perform another check for cache-hit at the backup stream/segment level.
                if (isCachedAtBackupLevel(streamItem)) {
                    // A backup-level copy that appeared during the download makes this return
                    // before postProcessDiskWrite, so those bytes are not recorded and the
                    // completion log is skipped.
                    return true
                }

                // The last argument is true for background downloads.
                config.postProcessDiskWrite(streamItem, downloadResult.bytesDownloaded, !isForeground)
            }

            // A mirrored item is written by its mirror: finding it again would download it twice.
            if (isForeground && !mirrorSource) {
                // processStreamItem suspends until its pass finishes, so the foreground caller
                // waits for the queued replay and a background find of this same item.
                processStreamItem(streamItem)
            }
        }

        Logger.Forest.d("Cache find request complete: " + streamItem.sourceUrl.hashCode())
        // A pass-through result also reports true here although no file exists on disk.
        return downloadResult.success
    }

}
