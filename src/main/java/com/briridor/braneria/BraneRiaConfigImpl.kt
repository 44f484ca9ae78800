/*
 * Holds the read-ahead cache settings together with the live state that decides whether segment
 * caching may go on, which video bitrate to cache, and what progress to report. Constructor values
 * come first. init may then force Backstop mode when a target bitrate is given, and
 * setServerConfigValues later fills only the values the constructor left null. As streams are
 * registered, findAdditionalSubManifestsToParse builds the ascending progressive list and picks
 * the preferred stream. Each disk write then passes through postProcessDiskWrite, which updates
 * byte and segment counts and reclaims lower-bitrate copies. Throttling follows the bitrate
 * statistics mean or a background bandwidth ping, and status reports run one at a time through a
 * lazily started channel.
 */
package com.briridor.braneria

import com.briridor.common.Common
import com.briridor.common.data.ServerSettings
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.StreamItemProcessingStatus
import com.briridor.common.utility.Logger
import app.call.SegmentBuffer
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.min
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import braneria.manifest.BaseStreamItem
import braneria.manifest.DashRepresentation
import braneria.manifest.HlsManifest
import braneria.manifest.SegmentItem
import braneria.manifest.StreamItem
import braneria.manifest.SubManifestStreamItem
import braneria.manifest.VideoStream
import app.cache.readahead.CacheProcessingControl
import app.cache.readahead.CancelReason
import app.spc.ZoneRulesChart

/**
 * The PlaceHolder parameters keep the client's raw, possibly null values so that
 * setServerConfigValues can tell which settings the client left open. The matching override vars
 * hold the values actually in effect.
 */
class BraneRiaConfigImpl (
    override val braneRiaObserver: BraneRiaStatus,
    val processingModePlaceHolder: BraneRiaProcessingMode?,
    override val targetBitrate: Long,
    override val lookAheadSegmentCount: Int,
    override val minimumStartingIndex: Int,
    val lookAheadMaximumVideoSegmentDownloadCountPlaceHolder: Int?,
    val lookAheadBackupVideoLevelPlaceHolder: Int?,
    val playerBackupVideoLevelPlaceHolder: Int?,
    override val lookAheadBehindPlayer: Boolean,
    val requiredCacheMbpsPlaceHolder: Double,
    override val minimumActiveRequestThreshold: Int,
    override val minimumWebServerIdleThreshold: Int,
    override val headroom: Int,
    override val cacheHigherPlayerRequests: Boolean,
    var braneRiaLoggingEnabled: Boolean = true,
    var lowestBitrateEnabled: Boolean = false,
    var throttleMinimumObservationCount: Int = 30,
    var throttlePlayerRequestsRequiredForBitrateChange: Int = 5,
    var mirrorSource : Boolean = true,
) : BraneRiaConfig {

    //region BraneRiaConfig override values

    override var processingMode = processingModePlaceHolder ?: BraneRiaProcessingMode.Monitor

    /**
     * Int.MAX_VALUE means no limit. The getter of lookAheadMaximumVideoSegmentDownloadCountReached
     * treats it as never reached, and treats 0 as always reached.
     */
    override var lookAheadMaximumVideoSegmentDownloadCount = lookAheadMaximumVideoSegmentDownloadCountPlaceHolder ?: Int.MAX_VALUE

    override var lookAheadBackupVideoLevel = lookAheadBackupVideoLevelPlaceHolder ?: 0

    override var playerBackupVideoLevel = playerBackupVideoLevelPlaceHolder ?: 0

    /**
     * A stored value of -1.0 means the value is derived on each read and is not fixed.
     */
    override var requiredCacheMbps = requiredCacheMbpsPlaceHolder
        get() {
            // The derived value is the last requested stream's bitrate in bits per second divided
            // by one million, so 3_000_000 becomes 3.0 Mbps. It falls back to 1.5 when no stream
            // has been requested yet, or when the bitrate is Long.MAX_VALUE.
            return if (field == -1.0) lastRequestedVideoStream?.run {
                if (bitrate == Long.MAX_VALUE) 1.5 else bitrate / 1_000_000.0
            } ?: 1.5 else field
        }

    override val mode: String
        get() {
            return when (processingMode) {
                BraneRiaProcessingMode.Basic -> "Basic"
                BraneRiaProcessingMode.Monitor -> "Monitor"
                BraneRiaProcessingMode.Backstop -> "Backstop"
            }
        }

    //endregion BraneRiaConfig override values

    //region Parameters

    val maximumParsingWaitForCompletion = 1.5
    val throttleDataChunkCount = 2

    //endregion

    //region Processing timers

    internal var startProcessing : Long = 0
    /**
     * finishProcessing stays -1 until the complete getter first latches true. startProcessing is
     * read by estimateTimeRemaining as a start time in epoch milliseconds.
     */
    internal var finishProcessing : Long = -1

    //endregion Processing timers

    internal var preferredBitrateSelectionMethod : BraneRiaPreferredBitrateSelectionMethod = BraneRiaPreferredBitrateSelectionMethod.Lowest
        /**
         * Lowest is the default. init switches this to Target whenever targetBitrate is positive,
         * and findAdditionalSubManifestsToParse reads it to choose the preferred stream.
         */
        @Synchronized internal get

    internal val bitrateStatistics: ZoneRulesChart

    /**
     * Changed only through updateDownloadCacheByteCount. It can go down when
     * clearCacheOfLowerBitrates reclaims bytes of lower-bitrate segments.
     */
    var downloadCacheBytes: Long = 0
        @Synchronized get
        private set

    internal var lookAheadSegmentDownloadCount: Int = 0
        @Synchronized internal get
        /**
         * Each assignment recomputes the reached flag by exact equality with the maximum. For
         * example, with a maximum of 10, the flag becomes true only when the count is set to 10.
         */
        @Synchronized internal set(value) {
            field = value
            lookAheadMaximumVideoSegmentDownloadCountReached = field == lookAheadMaximumVideoSegmentDownloadCount
        }

    private var encryptionKeysDiffer = false

    private var defaultStream: VideoStream? = null

    internal var playerThrottled: Boolean = false
        @Synchronized internal get
        /**
         * The observer is told only when the value actually changes, so repeated assignments of
         * the same value send no reports.
         */
        @Synchronized set(value) {
            if (value != field) {
                field = value
                braneRiaObserver.reportPlaybackThrottled(field)
            }
        }

    /**
     * Written only by setCacheThrottled. While it is true, continueReadAheadProcessing refuses
     * read-ahead and starts a bandwidth ping.
     */
    private var cacheThrottled = false

    //reporting of cache throttling events
    internal var cacheReactions = 0
        @Synchronized internal get
        @Synchronized internal set

    internal var cacheSuspensionDuration = 0.0
        @Synchronized internal get
        @Synchronized internal set

    internal var cacheResumptionDuration = 0.0
        @Synchronized internal get
        @Synchronized internal set

    /**
     * Durations are stored in milliseconds, and the average is given in seconds. For example, 6000
     * ms over 3 reactions gives 2.0.
     */
    var averageCacheSuspensionDuration = 0.0
        get() = if (cacheReactions > 0) { (cacheSuspensionDuration / 1000) / cacheReactions.toDouble() } else { 0.0 }

    var isHls: Boolean = true
    var mpdDuration : Long = 0

    /**
     * While the cache is throttled, the newest reaction began a suspension that has not yet ended,
     * so one reaction is left out of the count. For example, 3 reactions with 4000 ms of
     * resumption and throttling active gives 4.0 / 2 = 2.0 seconds.
     */
    var averageCacheResumptionDuration = 0.0
        get() = (if (cacheThrottled) cacheReactions - 1 else cacheReactions).run {
            if (this > 0) {
                (cacheResumptionDuration / 1000) / this.toDouble()
            } else {
                0.0
            }
        }

    /**
     * A value of -1 means no reaction has started timing yet. setCacheThrottled restarts it at
     * every state change.
     */
    internal var cacheReactionTimer: Long = -1L
        @Synchronized internal get
        @Synchronized internal set

    private var networkPingForBandwidthStarted = false

    /**
     * The getter ignores the stored flag when the maximum is Int.MAX_VALUE (never reached) or 0
     * (always reached). Otherwise it returns the flag set by the lookAheadSegmentDownloadCount
     * setter.
     */
    internal var lookAheadMaximumVideoSegmentDownloadCountReached: Boolean = false
        @Synchronized internal get() {
            return when(this.lookAheadMaximumVideoSegmentDownloadCount) {
                (Int.MAX_VALUE) -> {
                    false
                }
                (0) -> {
                    true
                }
                else -> {
                    field
                }
            }
        }
        @Synchronized internal set

    private var queuesSuspended = false

    /**
     * Keyed by item uuid. A later item with the same uuid replaces the earlier one. The complete
     * getter and findItemForUuid read it.
     */
    private val streamItemDictionary = mutableMapOf<String, BaseStreamItem>()
    internal val videoStreams = mutableSetOf<VideoStream>()
    internal val audioStreams = mutableSetOf<BaseStreamItem>()
    internal val subtitleStreams = mutableSetOf<BaseStreamItem>()

    /**
     * Both are rebuilt by findAdditionalSubManifestsToParse. The list holds the streams with their
     * own download, in ascending bitrate order. The lookup maps each codecs string to its
     * lowest-bitrate stream, and is filled only when lowestBitrateEnabled is true.
     */
    internal var progressivePreferredVideoStreams : List<VideoStream> = emptyList()
    internal var preferredStreamForCacheByCodecsLookup : Map<String, VideoStream> = emptyMap()

    /**
     * In Monitor and Backstop modes the stored value is returned. In other modes the stored value
     * is ignored: with lowestBitrateEnabled, the lowest-bitrate stream sharing the last requested
     * stream's codecs is returned, and otherwise the result is null.
     */
    internal var preferredVideoStream : VideoStream? = null
        get() {
            return if (processingRequiresThrottling) {
                if (field == null) {
                    Logger.e("Preferred active bitrate is not set")
                }
                field
            }  else {
                val requestedVideoStream = lastRequestedVideoStream
                if (lowestBitrateEnabled && requestedVideoStream != null) {
                    return preferredStreamForCacheByCodecsLookup[requestedVideoStream.codecs].run {
                        if (this == null) {
                            Logger.e("Preferred active bitrate is not set")
                        } else if (segments.size == 0) {
                            Logger.e("No segments found for Preferred active bitrate stream. It is likely the sub-manifest has not been parsed")
                            // A lookup stream with no segments yet gives null, so callers do not
                            // build segments from an unparsed sub-manifest.
                            return null
                        }
                        this
                    }
                }
                null
            }
        }
        set(value) {
            // Every assignment, including null or the same stream, cancels the video, audio and
            // other cache jobs with NEW_BITRATE.
            field = value
            cancelCacheProcessingJobs(CancelReason.NEW_BITRATE)
        }

    /**
     * Drives requiredCacheMbps when it is derived, the preferred stream in lowest-bitrate mode,
     * the set of active bitrates for reports, time estimates and the URL used for bandwidth pings.
     */
    internal var lastRequestedVideoStream : VideoStream? = null

    var networkUnacceptable = false
    /**
     * Checked by continueReadAheadProcessing only after the throttling check, so a throttled cache
     * reports throttling even when downloads are also disabled.
     */
    var disableCacheDownloads = false
    var disableCacheRequests = false
    /**
     * Must be set before segmentForPreferredBitrate builds a segment, because there it is
     * dereferenced with !!.
     */
    var cacheInstanceId: String? = null
    internal var manifestHash : String = "unknown"
    /**
     * Holds one entry per segment index of the first video stream. 0 means nothing has been
     * recorded; otherwise the entry is the 1-based position, in the progressive list, of the
     * highest stream holding that segment.
     */
    internal var cachedSegments = mutableListOf<Int>()
    private var cachedSegmentsCount = 0

    internal var lastVideoSegmentRequested: SegmentItem? = null
        @Synchronized internal get
        @Synchronized internal set

    internal var lastAudioSegmentRequested: SegmentItem? = null
        @Synchronized internal get
        @Synchronized internal set

    internal var lastOtherSegmentRequested: SegmentItem? = null
        @Synchronized internal get
        @Synchronized internal set

    /**
     * Used for the channel consumer, for the report launches and for the progress report started
     * when processing completes.
     */
    private val dispatcher = Dispatchers.Default

    /**
     * Video, audio and other streams each have their own control, and cancelCacheProcessingJobs
     * cancels all three together.
     */
    var videoStreamCacheProcessingControl = CacheProcessingControl("Video Stream")
    var audioStreamCacheProcessingControl = CacheProcessingControl("Audio Stream")
    var otherStreamCacheProcessingControl = CacheProcessingControl("Subtitle\\CC\\Other Stream")

    /**
     * The first access creates a rendezvous channel and launches its consumer. The consumer reads
     * this property again, and that read waits on the lazy lock until this initializer has
     * returned.
     */
    internal val streamManagementChannel by lazy {
        Channel<() -> Unit>().also { startStreamManagementChannel() }
    }

    /**
     * Built once from the progressive list, in ascending order, for example
     * "800000,1600000,3200000". It stays empty, and is rebuilt on the next read, while the list is
     * empty.
     */
    internal var availableBitrates : String = ""
        get() {
            if (field.isEmpty()) {
                progressivePreferredVideoStreams.forEach { s ->
                    if (field.isEmpty()) {
                        field = s.bitrate.toString()
                    } else {
                        field = "$field,${s.bitrate}"
                    }
                }
            }
            return field
        }
        private set

    internal var complete = false
        /**
         * Once true, the value stays true. Until then, each read scans every item, skipping those
         * with a negative startOffset, and requires that every media type present has at least one
         * fully downloaded item.
         */
        @Synchronized get() {
            if (!field) {
                var inItemsExist = false
                var videoCompleteExists = false
                var videoPrefetchComplete = false
                var audioExists = false
                var audioCompleteExists = false
                var subtitleCCExists = false
                var subtitleCCComplete = false
                var iFramePlaylistExists = false
                var iFramePlaylistComplete = false
                // A type counts as complete when any one of its items is complete. For example,
                // two bitrate items with only one downloaded still set videoPrefetchComplete.
                for (stream in streamItemDictionary) {
                    val streamItem = stream.value
                    if (streamItem.startOffset < 0L) {
                        continue
                    }
                    inItemsExist = true
                    when (streamItem.manifestType) {
                        ManifestType.ManifestTypeBitrate -> {
                            videoCompleteExists = true
                            if (streamItem.isDownloadComplete()) {
                                videoPrefetchComplete = true
                            }
                        }
                        ManifestType.ManifestTypeAudio -> {
                            audioExists = true
                            if (streamItem.isDownloadComplete()) {
                                audioCompleteExists = true
                            }
                        }
                        ManifestType.ManifestTypeMaster -> {
                        }
                        ManifestType.ManifestTypeCC -> {
                            subtitleCCExists = true
                            if (streamItem.isDownloadComplete()) {
                                subtitleCCComplete = true
                            }
                        }
                        ManifestType.HlsManifestTypeIframe -> {
                            iFramePlaylistExists = true
                            if (streamItem.isDownloadComplete()) {
                                iFramePlaylistComplete = true
                            }
                        }
                        ManifestType.ManifestTypeApplication -> TODO("DASH not supported at this time.")
                    }
                }
                if (inItemsExist && streamItemDictionary.size != 0) {
                    if (videoCompleteExists && !videoPrefetchComplete) {
                        return field
                    }
                    if (audioExists && !audioCompleteExists) {
                        return field
                    }
                    if (subtitleCCExists && !subtitleCCComplete) {
                        return field
                    }
                    if (iFramePlaylistExists && !iFramePlaylistComplete) {
                        return field
                    }
                    // This runs only on the transition to true, so the finish time is stamped once
                    // and one final progress report is queued off the caller's thread.
                    field = true
                    finishProcessing = System.currentTimeMillis()
                    CoroutineScope(dispatcher).launch {
                        otherProgress()
                    }
                }
            }
            return field
        }
        private set

    //</editor-fold>

    //<editor-fold desc="Constructors">

    init {
        // This sets a global flag from this instance's setting, so it affects logging everywhere,
        // not only in this configuration.
        Common.SDK_LOGCONFIG_DEBUG_BUILD = braneRiaLoggingEnabled
        bitrateStatistics = ZoneRulesChart(throttleMinimumObservationCount, braneRiaLoggingEnabled)

        // A positive target bitrate overrides any mode passed in, and setServerConfigValues then
        // leaves the mode alone.
        if (targetBitrate > 0) {
            this.processingMode = BraneRiaProcessingMode.Backstop
            this.preferredBitrateSelectionMethod = BraneRiaPreferredBitrateSelectionMethod.Target
        }

        // Lowest-bitrate caching is only kept in Basic mode. For example, Monitor mode with
        // lowestBitrateEnabled true ends with it false.
        if (this.processingMode != BraneRiaProcessingMode.Basic) {
            this.lowestBitrateEnabled = false
        }
    }

    //endregion Constructors

    //<editor-fold desc="Virtual">

    override fun toString(): String {
        // Printed after server values are applied and after a reset to default processing, so the
        // log shows the configuration in effect.
        return """braneRiaLoggingEnabled: ${braneRiaLoggingEnabled}
processingMode: $mode
lowestBitrateEnabled: $lowestBitrateEnabled
targetBitrate: $targetBitrate
lookAheadSegmentCount: $lookAheadSegmentCount
minimumStartingIndex: $minimumStartingIndex
lookAheadMaximumVideoSegmentDownloadCount: $lookAheadMaximumVideoSegmentDownloadCount
lookAheadBackupVideoLevel: $lookAheadBackupVideoLevel
playerBackupVideoLevel: $playerBackupVideoLevel
lookAheadBehindPlayer: $lookAheadBehindPlayer
requiredCacheMbps: $requiredCacheMbps
minimumActiveRequestThreshold: $minimumActiveRequestThreshold
minimumWebServerIdleThreshold: $minimumWebServerIdleThreshold
throttleMinimumObservationCount: $throttleMinimumObservationCount
throttlePlayerRequestsRequiredForBitrateChange: $throttlePlayerRequestsRequiredForBitrateChange
headroom: $headroom
mirrorSource: $mirrorSource
cacheHigherPlayerRequests: $cacheHigherPlayerRequests
"""
    }

    //</editor-fold> //Virtual

    //<editor-fold desc="Functions">

    fun setServerConfigValues(settings: ServerSettings) {
        // Server settings apply only where the constructor was given null. Explicit client values
        // and the Backstop mode a target bitrate forces always win. The processing mode index must
        // be a valid ordinal, or values() throws.
        if (processingModePlaceHolder == null && targetBitrate <= 0){
            processingMode = BraneRiaProcessingMode.values()[settings.braneRiaProcessingMode]
        }
        if (lookAheadMaximumVideoSegmentDownloadCountPlaceHolder == null){
            lookAheadMaximumVideoSegmentDownloadCount = settings.lookAheadMaxSegmentCount
        }
        if (lookAheadBackupVideoLevelPlaceHolder == null){
            lookAheadBackupVideoLevel = settings.lookAheadBackupLevel
        }
        if (playerBackupVideoLevelPlaceHolder == null){
            playerBackupVideoLevel = settings.playerBackupLevel
        }

        Logger.v("After setting server values, current BraneRia configuration:\n${this}")
    }

    /**
     * True only for Monitor and Backstop. In Basic mode no stream is throttled and the preferred
     * stream comes from the codecs lookup.
     */
    internal val processingRequiresThrottling : Boolean
        get() = (processingMode == BraneRiaProcessingMode.Monitor || processingMode == BraneRiaProcessingMode.Backstop)


    /**
     * Compares each video stream's contentType with the lookup stream for its codecs. A single
     * mismatch latches encryptionKeysDiffer for the life of this object and turns off
     * lowest-bitrate caching. If lowest-bitrate caching is not in use, the answer follows the
     * throttling modes.
     */
    fun getUsePreferredBitrate(): Boolean {
        if (lowestBitrateEnabled && preferredStreamForCacheByCodecsLookup.count() > 0){
            videoStreams.forEach { v ->
                preferredStreamForCacheByCodecsLookup[v.codecs]?.run {
                    if (contentType != v.contentType) {
                        encryptionKeysDiffer = true
                    }
                }
            }
        }
        return if (lowestBitrateEnabled && !encryptionKeysDiffer) {  //don't do basic processing if encryption keys are changing between bitrates
            true
        } else {
            processingRequiresThrottling
        }
    }

    /**
     * The index is 1-based, so segments[index - 1] is read, and an index of 0 or beyond the list
     * size throws. Each call builds a new SegmentItem. With mustExist, only a segment already on
     * disk is returned, marked prepared; otherwise null is returned.
     */
    internal fun segmentForPreferredBitrate(index: Int, mustExist: Boolean = false): SegmentItem? {
        if (!getUsePreferredBitrate()) {
            return null
        }
        preferredVideoStream?.run {
            if (segments.isEmpty()){
                return null
            }
            val s = SegmentItem(
                segments[index - 1],
                manifestType,
                this,
                cacheInstanceId!!
            )
            return if (mustExist) {
                if (s.existsLocally()) {
                    s.prepared = true
                    s
                } else {
                    null
                }
            } else {
                s
            }
        } ?: run{
            return null
        }
    }

    fun cancelCacheProcessingJobs (cancellationReason: CancelReason){
        videoStreamCacheProcessingControl.cancel(cancellationReason)
        audioStreamCacheProcessingControl.cancel(cancellationReason)
        otherStreamCacheProcessingControl.cancel(cancellationReason)
    }

    /**
     * Active jobs are kept. Finished, cancelled or missing jobs are dropped to null, so a new job
     * can be started for that stream type.
     */
    fun startProcessing(){
        // clear jobs that are no longer active
        if (videoStreamCacheProcessingControl.job?.isActive != true){
            videoStreamCacheProcessingControl.job = null
        }
        if (audioStreamCacheProcessingControl.job?.isActive != true){
            audioStreamCacheProcessingControl.job = null
        }
        if (otherStreamCacheProcessingControl.job?.isActive != true){
            otherStreamCacheProcessingControl.job = null
        }
    }

    fun stopProcessing(){
        cancelCacheProcessingJobs(CancelReason.ACTIVE_REQUESTS)
    }

    internal fun continueReadAheadProcessing(downloader: SegmentBuffer): Boolean
    {
        return continueReadAheadProcessing(downloader, null)
    }

    @Synchronized
    internal fun continueReadAheadProcessing(downloader: SegmentBuffer, segmentStreamItem: SegmentItem?): Boolean {
        var continueReading = true
        var message = ""

        if (cacheThrottled) {
            continueReading = false;
            if (braneRiaLoggingEnabled) {
                message = segmentStreamItem?.run {
                    "Reading-ahead is currently disabled for reportItem: $this, player is being throttled.";
                } ?: run{
                    "Reading-ahead is currently disabled, player is being throttled.";
                }
            }

            // At most one ping runs at a time. pingNetworkForBandwidth clears the flag when it
            // ends, so a later throttled check can start another.
            if (!networkPingForBandwidthStarted) {
                networkPingForBandwidthStarted = true
                CoroutineScope(Dispatchers.IO).launch {
                    pingNetworkForBandwidth(downloader)
                }
            }
        } else {
            if (disableCacheDownloads) {
                continueReading = false
                if (braneRiaLoggingEnabled) {
                    message = if (segmentStreamItem == null) {
                        "Reading-ahead is currently disabled, cache downloads are disabled."
                    } else {
                        "Reading-ahead is currently disabled for reportItem: ${segmentStreamItem}, cache downloads are disabled."
                    }
                }
            } else {
                if (lookAheadMaximumVideoSegmentDownloadCountReached) {
                    continueReading = false
                    if (braneRiaLoggingEnabled) {
                        message = if (segmentStreamItem == null) {
                            "Reading-ahead is currently disabled, maximum reading-ahead segment download count of ${lookAheadMaximumVideoSegmentDownloadCount} has been reached."
                        } else {
                            "Reading-ahead is currently disabled for reportItem: ${segmentStreamItem}, maximum reading-ahead segment download count of ${lookAheadMaximumVideoSegmentDownloadCount} has been reached."
                        }
                    }
                }
            }
        }

        if (!continueReading) {
            if (braneRiaLoggingEnabled) {
                Logger.v(message)
            }
        }

        return continueReading

    }

    /**
     * Here the index is 0-based, unlike segmentForPreferredBitrate. The method records how high a
     * bitrate holds this segment, and marks a stream once every index has been recorded.
     */
    internal fun updateSegmentsCached (index: Int) {

        // The table is sized from the first video stream's segment count on first use. If no video
        // stream is registered it stays empty.
        if (cachedSegments.size == 0) {
            videoStreams.firstOrNull()?.segments?.size?.run {
                cachedSegments = MutableList(this) { 0 }
            }
        }

        // The level starts at the top of the progressive list and steps down past each stream
        // whose copy has no positive byte count. For example, with three streams where only the
        // top one lacks the segment, the result is 2.
        var segmentIndex = if (progressivePreferredVideoStreams.size > 0) {
            progressivePreferredVideoStreams.size
        } else {
            1
        }

        for (stream in progressivePreferredVideoStreams.reversed()) {
            if (stream.segments[index].downloadedBytes <= 0) {
                segmentIndex--
            } else {
                break
            }
        }

        // cachedSegmentsCount goes up whenever the previous entry was 0. When it equals the table
        // size, every index is taken as recorded.
        if (cachedSegments[index] == 0) {
            cachedSegmentsCount++
        }
        cachedSegments[index] = segmentIndex

        // The lowest level across all indexes picks the highest stream that holds every segment.
        // For example, entries [3, 2, 3] select progressive stream 2, at list position 1. Any zero
        // entry logs an error and leaves statuses unchanged.
        if (cachedSegments.size == cachedSegmentsCount) {
            var minimumCount = progressivePreferredVideoStreams.size

            for (cachedSegment in cachedSegments) {
                if (cachedSegment > 0) {
                    minimumCount = min(minimumCount, cachedSegment)
                } else {
                    Logger.e("Expected cached segment list value to be non-zero!")
                    return
                }
            }

            val stream = progressivePreferredVideoStreams[minimumCount - 1]
            // The status change is made while holding the stream's own lock.
            synchronized(stream) {
                stream.processingStatus =
                    StreamItemProcessingStatus.AllSegmentsWithSomeAlternativeSegmentsDownloaded
            }
        }
    }

    internal fun updateCacheStatus() {
        // Throttling is left unchanged until the statistics report ready, so early readings cannot
        // switch the cache off.
        if (bitrateStatistics.isReady()) {
            setCacheThrottled(shouldCacheBeThrottled())
        }
    }

    internal fun shouldCacheBeThrottled(): Boolean {
        // For example, a mean of 1.2 against a required 1.5 throttles the cache, while a mean of
        // 1.5 does not.
        return bitrateStatistics.mean < requiredCacheMbps
    }

    internal fun normalizeDuplicateHLSPlaylistsForBitrate() {
        // With one stream or none, default processing is restored instead. That reset calls
        // first() and throws on an empty set.
        if (videoStreams.size <= 1) {
            resetToDefaultProcessing()
            return
        }

        var s1: VideoStream? = null
        var s2: VideoStream? = null

        // Sorting by playlist name places duplicates next to each other. s1 is the previous stream
        // and s2 is the first stream of the current name. Each later duplicate is linked to that
        // first stream, and each first stream has its tracking reset.
        videoStreams.sortedBy { it.playlistName }.forEach { s ->
            if (s1 != null && s1!!.playlistName == s.playlistName) {
                s.linkSibling(s2)
                Logger.d("Duplicate playlist found for ${s.playlistName} at bitrate ${s.bitrate}. Using sibling video stream with bitrate ${s2?.bitrate} to track segments")
            } else {
                s.resetSegmentTracking()
                s2 = s
            }

            s1 = s
        }
    }



    /**
     * Works like the HLS version, but a stream counts as a duplicate only when both the playlist
     * name and the bitrate match the previous stream.
     */
    internal fun normalizeDuplicateDASHPlaylistsForBitrate() {
        if (videoStreams.size <= 1) {
            resetToDefaultProcessing()
            return
        }

        var s1: VideoStream? = null
        var s2: VideoStream? = null

        videoStreams.sortedBy { it.playlistName }.forEach { s ->
            if (s1 != null && s1!!.playlistName == s.playlistName && s1!!.bitrate == s.bitrate) {
                s.linkSibling(s2)
                Logger.d("Duplicate playlist found for ${s.playlistName} at bitrate ${s.bitrate}. Using sibling video stream with bitrate ${s2?.bitrate} to track segments")
            } else {
                s.resetSegmentTracking()
                s2 = s
            }

            s1 = s
        }
    }

    /**
     * Walks the video streams in ascending bitrate and stops early if the coroutine is cancelled.
     * It collects the streams with their own download, fills the codecs lookup with the first, and
     * so lowest, stream per codecs, and in Backstop with Target picks the stream nearest the
     * target bitrate.
     */
    internal suspend fun findAdditionalSubManifestsToParse (): List<VideoStream> {
        val indexMaps = mutableListOf<VideoStream>()
        var lowestDifference =  Long.MAX_VALUE
        var preferredStreamFound = false
        val preferredStreams = mutableListOf<VideoStream>()
        val codecsLookup =  mutableMapOf<String, VideoStream>()
        for (v in videoStreams.sortedBy { it.bitrate }) {
            if (!coroutineContext.isActive) {
                break
            }

            if (lowestBitrateEnabled && codecsLookup[v.codecs] == null) {
                codecsLookup[v.codecs] = v
            }

            if (v.hasOwnDownload()) {
                indexMaps.add(v)
                preferredStreams += v
                // Only Backstop mode goes on to the target comparison. Monitor and Basic modes
                // just collect the stream.
                if (!processingRequiresThrottling || processingMode != BraneRiaProcessingMode.Backstop) {
                    continue
                }

                when(preferredBitrateSelectionMethod) {
                    BraneRiaPreferredBitrateSelectionMethod.Target -> {
                        val difference = abs(this.targetBitrate - v.bitrate)

                        // The strict comparison keeps the lower stream on ties. For example, a
                        // target of 2_000_000 against 1_500_000 and 2_800_000 gives differences of
                        // 500_000 and 800_000, so 1_500_000 is chosen. Each new choice cancels the
                        // cache jobs through the setter.
                        if (!preferredStreamFound || difference < lowestDifference) {
                            preferredStreamFound = true
                            this.preferredVideoStream = v
                            lowestDifference = difference
                        }
                    }
                    BraneRiaPreferredBitrateSelectionMethod.Lowest -> { //use first of progressivePreferredStreams
                    }
                    else -> throw IllegalStateException("Bitrate selection method has not been implemented")
                }
            }
        }

        progressivePreferredVideoStreams = preferredStreams.toList()
        preferredStreamForCacheByCodecsLookup = codecsLookup.toMap()

        // Monitor, and Backstop without Target, use the lowest progressive stream, which needs the
        // list to be non-empty. In Backstop with Target, a pick equal to the highest stream drops
        // to Basic processing, because throttling to the top bitrate would have no effect.
        if (processingRequiresThrottling) {
            if (processingMode != BraneRiaProcessingMode.Backstop ||
                preferredBitrateSelectionMethod != BraneRiaPreferredBitrateSelectionMethod.Target
            ) {
                this.preferredVideoStream = progressivePreferredVideoStreams[0]
                Logger.d("Using bitrate of preferred video stream for ${if (processingMode == BraneRiaProcessingMode.Monitor) "Monitor" else "Basic"} processing")
            } else {
                if (preferredVideoStream == progressivePreferredVideoStreams.last()) {
                    this.preferredVideoStream = null
                    this.processingMode = BraneRiaProcessingMode.Basic
                    Logger.d("Target backstop bitrate selected matches maximum bitrate. Reverting to automatic processing")
                } else if (preferredVideoStream == null) {
                    throw IllegalStateException("Preferred video stream has not been set")
                } else {
                    Logger.d("Using bitrate of preferred video stream for Backstop processing")
                }
            }
        }

        // The returned list holds the same streams as progressivePreferredVideoStreams.
        return indexMaps
    }

    /**
     * The launched child runs inside withContext, so this call returns only after the consumer has
     * taken the report from the rendezvous channel. The report itself then runs on the consumer
     * coroutine.
     */
    internal suspend fun bitrateSelected(videoStream: VideoStream) = withContext(dispatcher) {
        launch {
            streamManagementChannel.send { report(setOf(videoStream), true) }
        }
    }

    internal suspend fun bitrateProgress(videoStream: VideoStream) = withContext(dispatcher) {
        launch {
            streamManagementChannel.send { report(setOf(videoStream), false) }
        }
    }

    /**
     * Reports every video stream whose codecs match the last requested stream. If nothing has been
     * requested yet, the set is empty.
     */
    internal suspend fun otherProgress() = withContext(dispatcher) {
        launch {
            streamManagementChannel.send { report(findCurrentActiveBitrates(), false) }
        }
    }


    /**
     * Metrics are updated before lower-bitrate copies are reclaimed, so the byte total first grows
     * by the new download and then shrinks by whatever is cleared.
     */
    internal suspend fun postProcessDiskWrite(streamItem: BaseStreamItem, bytesDownloaded: Long, forCache: Boolean) {
        updateSegmentMetrics(streamItem, bytesDownloaded, forCache)
        clearCacheOfLowerBitrates(streamItem)
    }

    internal suspend fun updateSegmentMetrics(streamItem: BaseStreamItem, bytesDownloaded: Long, forCache: Boolean) {
        // The byte total counts every write, including key segments and segments whose parent is
        // no longer registered.
        updateDownloadCacheByteCount(bytesDownloaded)

        if (streamItem is SegmentItem) {
            val parentItem = findItemForUuid(streamItem.parent.uuid) as? StreamItem
            // Key segments and segments whose parent is no longer registered are not
            // counted.
            if (parentItem != null && !streamItem.keySegment) {
                val index = streamItem.segmentIndex
                val isVideoForCache = forCache && streamItem.video
                parentItem.countSegmentDownload(this@BraneRiaConfigImpl, index, isVideoForCache, bytesDownloaded)
            }
        }
    }

    @Synchronized
    fun updateDownloadCacheByteCount(increment: Long) {
        downloadCacheBytes += increment
    }

    /**
     * If the channel was never used, this access first creates it and starts its consumer, which
     * then ends when the channel closes.
     */
    internal fun cleanUp() {
        streamManagementChannel.close()
    }

    /**
     * Returns seconds, or -1 when nothing can be estimated yet. A completed run with no usable
     * stream returns 0. Remaining data is scaled from the segments not yet cached, and divided by
     * the observed throughput of downloadCacheBytes * 8 / elapsed seconds.
     */
    internal fun estimateTimeRemaining(): Double {
        var estimate = if (complete) 0.0 else -1.0
        val lastStream = lastRequestedVideoStream
        // Inline HlsManifest streams are left out, so the estimate stays 0 or -1 for them.
        if (lastStream != null && lastStream !is HlsManifest) {
            val remainingSegments = lastStream.segments.size - cachedSegmentsCount
            // For DASH with a known duration, the total is duration times video bitrate plus audio
            // bandwidth. For example, 600_000 ms at 2_000_000 bps with no audio gives 1.2e9 bits;
            // with 60 of 100 segments remaining, 7.2e8 bits remain. At 4e6 bps of throughput, that
            // is 180 seconds.
            val remainingBits = if (!isHls && mpdDuration != 0L) {
                var audioBytes = 0L
                if (audioStreams.isNotEmpty()) {
                    val audioBandwidth = audioStreams.first().attributes["bandwidth"]?.toLong() ?: 0L
                    audioBytes = (mpdDuration / 1000.0 * audioBandwidth / 8.0).toLong()
                }
                val durationSeconds = mpdDuration / 1000.0
                val totalBits = ((durationSeconds * lastRequestedVideoStream!!.bitrate / 8.0).toLong() + audioBytes) * 8.0
                remainingSegments.toDouble() / lastRequestedVideoStream!!.segments.size * totalBits
            } else {
                // Otherwise the remaining bits are bitrate times targetDuration times remaining
                // segments, scaled by the fixed factor 0.42.
                val remainingDuration = lastRequestedVideoStream!!.targetDuration * remainingSegments
                lastRequestedVideoStream!!.bitrate * remainingDuration * 0.42
            }
            val elapsedSeconds = (System.currentTimeMillis() - startProcessing) / 1000.0
            if (downloadCacheBytes > 0L) {
                estimate = remainingBits / (downloadCacheBytes * 8.0 / elapsedSeconds)
            }
        }
        return estimate
    }

    @Synchronized
    internal fun addStreamItem(item: BaseStreamItem) {
        streamItemDictionary[item.uuid] = item
    }

    @Synchronized
    internal fun findItemForUuid(uuid: String): BaseStreamItem? {
        return streamItemDictionary[uuid]
    }

    @Synchronized
    internal fun registerVideoStream(stream: VideoStream) {
        // Being a set, it ignores a stream that is already registered.
        videoStreams.add(stream)

        Logger.v("Registered video stream with uuid ${stream.uuid}, bitrate ${stream.bitrate}")
    }

    @Synchronized
    internal fun registerAudioStream(stream: BaseStreamItem) {
        // Only audio items are accepted; any other type throws IllegalStateException.
        if (stream.manifestType == ManifestType.ManifestTypeAudio) {
            audioStreams.add(stream)
        }else {
            throw IllegalStateException("Stream registered as wrong type")
        }
    }

    @Synchronized
    internal fun registerSubtitleStream(stream: BaseStreamItem) {
        if (stream.manifestType == ManifestType.ManifestTypeCC) {
            subtitleStreams.add(stream)
        } else {
            throw IllegalStateException("Stream registered as wrong type")
        }
    }

    /**
     * The first inline stream becomes the default. Every call forces Basic processing and turns
     * off lowest-bitrate caching.
     */
    internal fun registerInlineVideoStream(stream: HlsManifest) {
        videoStreams.add(stream)
        if (defaultStream == null) {
            defaultStream = stream
        }

        resetToDefaultProcessing()
    }

    //endregion Functions

    //<editor-fold desc="Helpers">
    internal fun findCurrentActiveBitrates(): MutableSet<VideoStream> {
       // Matching is by codecs only, so every bitrate of the requested codecs is reported.
       val activeStreams = mutableSetOf<VideoStream>()
        if (lastRequestedVideoStream != null) {
            videoStreams.forEach { v ->
                if (lastRequestedVideoStream!!.codecs == v.codecs) {
                    activeStreams.add(v)
                }
            }
        }

        return activeStreams
    }

    internal fun report(activeStreams: Set<VideoStream>, bitrateChange: Boolean) {
        // Builds a fresh snapshot on each call. A video stream is flagged preferred only in
        // Monitor or Backstop mode, and only when its bitrate equals the preferred stream's
        // bitrate.
        val impl = BraneRiaStatusInfoImpl(this)
        activeStreams.forEach { s ->
            val stream = BraneRiaStatusInfoVideoStream(s.segments.size,
                s.mediaSequence,
                s.downloadCount,
                s.bitrate,
                s.codecs,
                s.getResolution(),
                if (processingRequiresThrottling)
                    s.bitrate == preferredVideoStream?.bitrate
                else
                    false,
                s.isThrottled
                )
            impl.iVideoStreams.add(stream)
        }

        // Only StreamItem audio entries are reported, and other types are logged and skipped.
        // Subtitles accept two types, and a missing SubManifestStreamItem language becomes
        // "unknown".
        audioStreams.forEach { r ->
            when (r) {
                is StreamItem -> {
                    impl.iAudioStreams.add(
                        BraneRiaStatusInfoAudioStream(
                        r.segments.size,
                        r.downloadCount,
                        r.uniqueId)
                    )
                }
                else -> {
                    Logger.w("Unrecognised stream item type in audio reporting")
                }
            }
        }

        subtitleStreams.forEach { r ->
            when (r) {
                is SubManifestStreamItem -> {
                    impl.iSubTitles.add(
                        BraneRiaStatusInfoSubtitleStream(
                        r.entries.size,
                        r.downloadCount,
                        r.language ?: "unknown")
                    )
                }
                is DashRepresentation -> {
                    impl.iSubTitles.add(
                        BraneRiaStatusInfoSubtitleStream(
                        r.entries.size,
                        r.downloadCount,
                        r.language)
                    )
                }
                else -> {
                    Logger.w("Unrecognised stream item type in subtitle reporting")
                }
            }
        }

        // The flag chooses the callback: bitrateSelected sends true, and bitrateProgress and
        // otherProgress send false.
        if (bitrateChange) {
            braneRiaObserver.bitrateChangeReported(impl)
        } else {
            braneRiaObserver.progressReported(impl)
        }
    }

    /**
     * For a non-key video segment of a bitrate playlist, a background task walks the ascending
     * progressive list up to the segment's own stream and reclaims the same 1-based index from
     * each lower stream. For example, segment 5 from the top of 800k, 1.6M and 3.2M clears segment
     * 5 of the two lower streams.
     */
    @Synchronized
    private fun clearCacheOfLowerBitrates(streamItem: BaseStreamItem) {
        if (streamItem !is SegmentItem) {
            return
        }

        if (streamItem.manifestType == ManifestType.ManifestTypeBitrate &&
            streamItem.video &&
            !streamItem.keySegment){
            //do in background
            CoroutineScope(Dispatchers.IO).launch {
                for (stream in progressivePreferredVideoStreams) {
                    if (stream.uuid == streamItem.parentStreamKey) {
                        break
                    }
                    // Lower streams may have fewer segments, so indexes past their end are
                    // skipped.
                    if (streamItem.segmentIndex - 1 < stream.segments.size) {
                        val s = stream.segments[streamItem.segmentIndex - 1]
                        s.parent?.run {
                            val bytes = reclaimableBytes
                            if (bytes != 0L) {
                                if (s.downloadedBytes == 0L) {
                                    if (braneRiaLoggingEnabled) {
                                        Logger.v("Clearing cache of lower bitrate but filesize for segment $this was not set.")
                                    }
                                } else {
                                    // A negated byte count makes updateSegmentsCached treat the
                                    // copy as not downloaded, while keeping its size.
                                    s.downloadedBytes *= -1;
                                    if (braneRiaLoggingEnabled) {
                                        Logger.v("Cache segment replaced by higher bitrate segment.\nNew: $streamItem\nOld: $this")
                                    }
                                }
                                updateDownloadCacheByteCount(bytes * -1)
                            }
                        }
                        // The parent is detached even when nothing was reclaimed, so the same copy
                        // is not subtracted again by a later higher-bitrate write.
                        s.parent = null
                    }
                }
            }
        }
    }

    /**
     * Only a change of state counts. The time since the last change is added to suspension if the
     * cache was throttled and to resumption if it was not, and cacheReactions goes up. For
     * example, throttling at 10_000 ms and resuming at 14_000 ms adds 4000 ms of suspension.
     */
    @Synchronized
    private fun setCacheThrottled(value: Boolean) {
        if (value != cacheThrottled) {
            if (cacheReactionTimer != -1L) {
                val elapsed = System.currentTimeMillis() - cacheReactionTimer
                cacheReactions++
                if (cacheThrottled) {
                    cacheSuspensionDuration += elapsed
                    if (braneRiaLoggingEnabled) {
                        Logger.v("Stopped timer to track cache suspension. Current mean is %.3f.".format(bitrateStatistics.mean))
                    }
                } else {
                    cacheResumptionDuration += elapsed
                    if (braneRiaLoggingEnabled) {
                        Logger.v("Stopped timer to track cache resumption. Current mean is %.3f.".format(bitrateStatistics.mean))
                    }
                }
            } else {
                // Without a running timer, only the very first change is expected. Any earlier
                // duration or an already throttled state is logged as unexpected.
                if (cacheSuspensionDuration != 0.0 || cacheResumptionDuration != 0.0 || cacheThrottled) {
                    Logger.w("Expected cache reaction timer to be running!")
                }
            }

            cacheThrottled = value
            cacheReactionTimer = System.currentTimeMillis()
        }
    }


    /**
     * Runs each queued lambda in order on the Default dispatcher, one at a time, so status reports
     * never overlap. The loop ends when cleanUp closes the channel.
     */
    private fun startStreamManagementChannel(){
        CoroutineScope(dispatcher).launch {
            streamManagementChannel.consumeEach { streamUpdate ->
                processStreamUpdate(streamUpdate)
            }
        }
    }

    /**
     * Times up to three successful size fetches of the last requested stream's first segment,
     * starting new fetches only during the first 3000 ms. The time is checked before each fetch,
     * so one fetch can run past the window.
     */
    private fun pingNetworkForBandwidth(downloader: SegmentBuffer) {
        val segmentUrl = lastRequestedVideoStream?.run {
            segments[0].segmentUrl
        }

        // With no requested stream the flag is cleared at once, so a later throttled check can try
        // again.
        if (segmentUrl == null) {
            networkPingForBandwidthStarted = false
            return
        }

        val pingRequestCount = 3
        val averageSampleTime = 3_000

        var remainingRequests = pingRequestCount
        var dataRequested = 0L
        var downloadTime = 0L
        val loopStart = System.currentTimeMillis()

        while (remainingRequests > 0 && System.currentTimeMillis() - loopStart < averageSampleTime) {
            val mark = TimeSource.Monotonic.markNow()
            val size = downloader.fetchContentLength(segmentUrl)
            val elapsed = mark.elapsedNow()

            if (size > 0) {
                --remainingRequests
                dataRequested += size
                downloadTime += elapsed.inWholeMilliseconds
            } else {
                Logger.v("No data returned pinging $segmentUrl for network bandwidth.")
                remainingRequests = 0
                dataRequested = 0
            }
        }

        if (remainingRequests == 0 && dataRequested > 0 && downloadTime > 0) {
            val duration = downloadTime / 1000.0
            // Mbps is bits over seconds divided by one million. For example, three fetches of
            // 1_000_000 bytes taking 2000 ms in total give 24e6 bits / 2 s = 12 Mbps.
            val bandwidth = ((dataRequested * 8.0) / duration) / 1_000_000;

            // A ping can only lift throttling. Low bandwidth leaves the cache throttled until the
            // statistics or a later ping change it.
            if (bandwidth > requiredCacheMbps) {
                setCacheThrottled(false)
                if (braneRiaLoggingEnabled) {
                    Logger.v("Network ping reported sufficient bandwidth of %.3f Mbps in %.3f seconds. Required bandwidth is %.3f, enabling cache.".format(
                            bandwidth,
                            duration,
                            requiredCacheMbps
                        )
                    )
                }
            } else {
                if (braneRiaLoggingEnabled) {
                    Logger.v("Network ping reported insufficient bandwidth of %.3f Mbps in %.3f seconds. Required bandwidth is %.3f, cache is still disabled.".format(
                            bandwidth,
                            duration,
                            requiredCacheMbps
                        )
                    )
                }
            }
        }

        networkPingForBandwidthStarted = false
    }

    /**
     * Needs at least one registered video stream, because first() throws on an empty set.
     * Afterwards processingRequiresThrottling and getUsePreferredBitrate are false, so
     * segmentForPreferredBitrate returns null.
     */
    private fun resetToDefaultProcessing() {
        videoStreams.first().resetSegmentTracking()
        this.processingMode = BraneRiaProcessingMode.Basic;
        this.lowestBitrateEnabled = false;

        Logger.v("After resetting to default processing, current BraneRia configuration:\n${this}")
    }

    /**
     * Runs on the channel's consumer coroutine, in the order the lambdas were sent.
     */
    private fun processStreamUpdate(streamUpdate: () -> Unit) {
        streamUpdate()
    }

    //endregion Helpers
}
