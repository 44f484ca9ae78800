package braneria.manifest

import app.cache.readahead.StreamCacheManager
import app.call.LoggingInterceptor
import app.call.SegmentBuffer
import com.briridor.braneria.BraneRiaConfigImpl
import com.briridor.braneria.BraneRiaError
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.BraneRiaErrorCode
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.DefaultError
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import config.FileStore
import config.Sha256Hasher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okio.BufferedSource
import kotlin.time.Duration

/**
 * Parses the manifest at the source URL and its sub-manifests, and maps the player's requests to
 * the stream items found. The fragment classes of this package are its pieces: this class starts
 * and calls them.
 */
class ManifestParsingManager(
    sourceUrl: String,
    val config: BraneRiaConfigImpl,
    val cacheManager: StreamCacheManager,
    private val eventRepository: IEventRepository?
) {

    /** Used only for the main-manifest download. */
    val segmentBuffer = SegmentBuffer(2, 2, LoggingInterceptor(config, "Manifest"))

    /** The master playlist or MPD; its directory is the cache session id. */
    val mainItem = MainManifest(sourceUrl, cacheManager.sessionId)

    val manifestStatus = MutableStateFlow<ParsingStatus>(ParsingStatus.InProcess)
    val streamsStatus = MutableStateFlow<ParsingStatus>(ParsingStatus.InProcess)

    /** The sub-manifest error text, which SubManifestParseAction writes before it throws. */
    val subManifestError = MutableStateFlow("")

    /** Set before the parsing scope is cancelled. */
    @Volatile
    var shuttingDown = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Parses the main manifest, then the sub-manifests once the main manifest parsed. */
    fun startParsing() {
        scope.launch {
            ManifestScope(this@ManifestParsingManager).run()
            // ParseManifestLambda reports an IOException without setting the status.
            if (manifestStatus.value == ParsingStatus.InProcess) {
                manifestStatus.value = ParsingStatus.Failure
            }
            if (manifestStatus.value == ParsingStatus.Success) {
                try {
                    SubManifestParseAction(this@ManifestParsingManager).run(this)
                } catch (e: ParseException) {
                    Logger.e("Sub-manifest parsing failed: ${e.message}")
                    streamsStatus.value = ParsingStatus.Failure
                }
            } else {
                // Requests then fail at once instead of waiting for sub-manifests.
                streamsStatus.value = ParsingStatus.Failure
            }
        }
    }

    suspend fun cancelParsing() {
        CancelParsingAction(this).run(scope)
    }

    suspend fun loadManifest(url: String): BaseStreamItem? = SelectStreamLambda(this, url)()

    /** The origin URL of the item or segment a proxy request names, or null. */
    fun findSegmentForUrl(url: String): String? {
        val request = try {
            parseRequestUrl(url)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (request.uuid == mainItem.uuid) return mainItem.sourceUrl
        val item = config.findItemForUuid(request.uuid) ?: return null
        if (request.index == 0) return item.sourceUrl
        return (item as? StreamItem)?.let { segmentFor(request, it) }?.segmentUrl
    }

    /** HLS master playlist. */
    suspend fun parseManifest(source: BufferedSource, main: MainManifest) {
        ParseManifestLambda(source, main, this).run()
    }

    /** DASH MPD. */
    suspend fun parseStreams(source: BufferedSource, main: MainManifest) {
        coroutineScope { ParseStreamsLambda(source, main, this@ManifestParsingManager).invoke(this) }
    }

    /** Records the error event and tells the observer, on the main thread. */
    fun reportError(src: StackTraceElement, code: BraneRiaErrorCode, message: String) {
        if (eventRepository != null) {
            eventRepository.createDownloadErrorEvent(null, null, DefaultError(src.fileName, src.lineNumber, code, message))
        } else {
            Logger.e("Unable to create download error event: Source ${src.fileName} (${src.lineNumber}) $code $message")
        }
        // Not in the parsing scope, so a report made while parsing is cancelled still arrives.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val observer = config.braneRiaObserver
                when (code) {
                    BraneRiaErrorCode.MANIFEST_PARSING_FAILURE ->
                        observer.reportParsingFail(BraneRiaError.ManifestParsingFailureError, message)
                    BraneRiaErrorCode.SUB_MANIFEST_PARSING_FAILURE ->
                        observer.reportParsingFail(BraneRiaError.SubManifestParsingFailureError, message)
                    BraneRiaErrorCode.NETWORK_ERROR -> observer.reportNetworkFail()
                    BraneRiaErrorCode.PLAYBACK_FAILURE ->
                        observer.reportPlaybackFail(BraneRiaError.PlaybackFailureError, message)
                    else -> {}
                }
            } catch (e: Exception) {
                Logger.w("Exception caught from client code on report of $code: ${e.message}")
            }
        }
    }

    /** Stores an item the parser found and registers it by its type. */
    fun registerStream(item: StreamItem) {
        config.addStreamItem(item)
        when {
            item is HlsManifest -> config.registerInlineVideoStream(item)
            item is VideoStream -> config.registerVideoStream(item)
            item.manifestType == ManifestType.ManifestTypeAudio -> config.registerAudioStream(item)
            item.manifestType == ManifestType.ManifestTypeCC -> config.registerSubtitleStream(item)
        }
    }

    /** Downloads and parses an HLS sub-manifest now; false when that failed. */
    suspend fun preloadVideoStream(stream: VideoStream): Boolean = cacheManager.findOrDownloadStream(stream)

    /** Logs whether the disk can hold the given video streams and still keep the headroom. */
    fun calculateHeadroomFor(streams: List<VideoStream>) {
        // An inline playlist has no declared bitrate (Long.MAX_VALUE), so it is left out.
        val requiredBytes = streams.filter { it.bitrate != Long.MAX_VALUE }
            .sumOf { it.bitrate / 8 * it.targetDuration * it.segments.size }
        if (FileStore.hasEnoughSpace(requiredBytes, config.headroom * 1048576L)) {
            Logger.d("Disk space suffices for ${streams.size} video streams ($requiredBytes bytes), available ${FileStore.describeAvailableSpace}")
        } else {
            Logger.w("Disk space does not suffice for ${streams.size} video streams ($requiredBytes bytes) with ${config.headroom} Mb headroom, available ${FileStore.describeAvailableSpace}")
        }
    }

    /** SHA-256 over the manifest URL and the URLs of its streams and their segments. */
    suspend fun calculateManifestHash() {
        val hasher = Sha256Hasher()
        hasher.update(mainItem.sourceUrl)
        val streams = synchronized(config) { config.videoStreams + config.audioStreams + config.subtitleStreams }
        for (stream in streams.sortedBy { it.sourceUrl }) {
            hasher.update(stream.sourceUrl)
            (stream as? StreamItem)?.segments?.forEach { hasher.update(it.segmentUrl) }
        }
        config.manifestHash = hasher.hexDigest()
    }

    suspend fun awaitStatus(status: MutableStateFlow<ParsingStatus>, timeout: Duration) {
        withTimeoutOrNull(timeout) { ParsingWaitLambda(status).await() }
    }

    /**
     * Reads a proxy request, absolute or path and query. Only the parameters after sa=1 count:
     * the rewriters append sa=1 after the original query.
     */
    fun parseRequestUrl(url: String): StreamItemParameters {
        val pairs = url.substringAfter('?', "").split('&')
        val start = pairs.lastIndexOf("sa=1")
        require(start >= 0) { "Not a session request: $url" }
        var uuid = ""
        var mediaInitializationId: String? = null
        var encryptionId: String? = null
        var index = 0
        var video = false
        for (pair in pairs.subList(start + 1, pairs.size)) {
            val value = pair.substringAfter('=', "")
            when (pair.substringBefore('=')) {
                "misid" -> mediaInitializationId = value
                "eid" -> encryptionId = value
                "sid", "mid" -> uuid = value
                "idx" -> index = value.toIntOrNull() ?: 0
                "isv" -> video = true
            }
        }
        // misid wins over sid: templates send sid=0&misid=<id>, and SegmentList sends both.
        return StreamItemParameters(
            mediaInitializationId ?: encryptionId ?: uuid,
            index,
            mediaInitializationId == null && encryptionId != null,
            video,
            mediaInitializationId != null
        )
    }

    /**
     * Serves a segment request: counts it, finds or downloads the segment in the foreground, then
     * starts read-ahead from it unless shutting down.
     */
    suspend fun resolveSegmentRequest(request: StreamItemParameters, item: StreamItem): BaseStreamItem? {
        val segment = segmentFor(request, item) ?: return null
        val segmentItem = segment.parent as? SegmentItem
            ?: SegmentItem(segment, item.manifestType, item, cacheManager.sessionId)
        if (segmentItem.isCountedRequest()) {
            cacheManager.onSegmentRequest(segmentItem)
        }
        if (!cacheManager.findOrDownloadStream(segmentItem)) return null
        if (segment.parent == null) {
            segment.parent = segmentItem
        }
        segmentItem.lastRequestTime = System.currentTimeMillis()
        if (!shuttingDown) {
            cacheManager.refreshSegment(segmentItem)
        }
        return segmentItem
    }

    fun canServeFromCache(index: Int, contentType: String?, bitrate: Long): Boolean =
        StreamItemCacheChecker.hasCachedSegment(index, contentType, bitrate, config.playerBackupVideoLevel, config, cacheManager.sessionId)

    fun findBackupSegment(index: Int, contentType: String?, bitrate: Long): SegmentItem? =
        StreamItemCacheChecker.findCachedSegment(index, contentType, bitrate, config.playerBackupVideoLevel, config, cacheManager.sessionId)

    /** The key, init section or (1-based) media segment the request names. */
    private fun segmentFor(request: StreamItemParameters, item: StreamItem): Segment? = when {
        request.encryption -> item.keySegments[request.index]
        request.mediaInitializationSection -> item.subItems[request.index]
        else -> item.entries.getOrNull(request.index - 1)
    }
}
