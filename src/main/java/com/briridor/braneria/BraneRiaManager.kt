package com.briridor.braneria

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import app.cache.readahead.CancelReason
import app.cache.readahead.StreamCacheManager
import app.braneria.throttle.BraneRiaProxy
import app.braneria.throttle.ProxyServer
import com.briridor.common.CommonFunctions
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import config.DiskInitializer
import config.FileStore
import braneria.manifest.AudioMediaItem
import braneria.manifest.ManifestParsingManager
import braneria.manifest.SegmentItem
import braneria.manifest.BaseStreamItem
import braneria.manifest.VideoStream
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * The main point of interaction with the BraneRia Cache SDK.
 *
 * This class provides entry points for the SDK, marshaling requests through
 * the appropriate classes for parsing the media playlist and producing an optimized
 * ordering for the content to be downloaded.
 *
 * @param sourceURL the full URL for the root manifest
 */
class BraneRiaManager(val context: Context, val sourceURL: String, val config: BraneRiaConfig) :
    PlayStatsEventData.PlayStatsEventDataReporter {
    /**
     * The [config] as its internal implementation, for use by internal classes in this package.
     */
    internal val internalConfig: BraneRiaConfigImpl
        get() {
            return config as BraneRiaConfigImpl
        }

    /**
     * An internal reference to the eventRepository.  This repository doesn't get initialized directly
     * but rather take instance of the one in BriridorCommon once the keys have been loaded
     */
    internal var eventRepository: IEventRepository? = null

    /**
     * Reference ot the connectivity manager
     */
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Local proxy server for intercepting requests and supplying data
     */
    internal val proxy = ProxyServer(this)

    /**
     * Job of the initialization currently in progress
     */
    internal var initializeJob: Job? = null

    /**
     * The constructor's job, which startupSDK's job replaces in [initializeJob]
     */
    private var resourcesJob: Job? = null

    /**
     * Flag indicating whether the SDK has been initialized
     */
    internal var initialized: Boolean = false

    /**
     * Flag indicating whether the SDK has been shutdown
     */
    private var isShutdown: Boolean = false

    /**
     * Created lazily, running on the IO dispatcher.
     */
    internal val cacheManager: StreamCacheManager by lazy {
        StreamCacheManager(internalConfig, eventRepository, Dispatchers.IO, null, null)
    }

    /**
     * Allows access to the main parser for playlist details
     */
    internal lateinit var parsingManager: ManifestParsingManager

    /**
     * Used by the SDK to determine whether the proxy should be run to simulate caching
     * or if the data should be provided directly to the player to evaluate the performance
     * of the cache
     */
    var braneRiaSession: Boolean = false

    internal var _engineStatus: BraneRiaEngineState = BraneRiaEngineState.Initializing

    /**
     * Information for the application about the internal engine status and whether calls are available
     */
    val engineStatus: BraneRiaEngineState
        get() = _engineStatus

    /**
     * Set once the session's stats have been reported after shutdown. Subsequent
     * reports return no data and are only logged
     */
    internal var finalized = false

    /**
     * Dispatcher used for processing stream items
     */
    private val dispatcher = Dispatchers.Default

    /**
     * Coroutine channel through which stream items are processed one at a time.
     */
    internal val bitrateChannel by lazy {
        // The channel is created before the consumer starts, but the consumer reads bitrateChannel
        // again, which re-enters this lazy initializer; a Kotlin lazy block that reads its own
        // property recursively will not return this channel to the consumer.
        val channel = Channel<BaseStreamItem>()
        startBitrateChannel()
        channel
    }

    /**
     * Monitors network transitions and passes the network readiness on to the cache manager.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkReady = true
            updateNetworkStatus()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // Only cellular or Wi-Fi count here, while the initial check in setupNetworkMonitor
            // also accepts Ethernet.
            networkReady =
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            updateNetworkStatus()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            networkReady = false
            updateNetworkStatus()
        }

        private fun updateNetworkStatus() {
            val cache = cacheManager
            // Reads the companion-level flag, shared by every manager instance, rather than
            // per-instance state; any instance's callback updates all of them.
            val ready = Companion.networkReady
            synchronized(cache) {
                if (ready) {
                    CoroutineScope(cache.readAheadDispatcher).launch {
                        cache.startLookahead()
                    }
                }
                // The lookahead launch above also runs while the cache lock is held.
                cache.isNetworkReady = ready
            }
        }
    }

    /**
     * Convenience method to allow a manager to be instantiated without specifying a source url.
     * In this mode, the SDK is initialized and then shut down once startup completes.
     * @param context Android context to be used to initialize this manager
     * @param config the configuration being used for this manager
     */
    constructor(context: Context, config: BraneRiaConfig) : this(context, "", config)

    init {
        GlobalAppContext.getInstance(context)
        // proxy mode is controlled by AB Testing
        braneRiaSession = useBraneRiaPlaybackforABTesting(context)
        Logger.Forest.v("Selected ${if (braneRiaSession) "BraneRia" else "Streaming"} for A/B playback")
        // The state becomes Unregistered even when disk or proxy setup fails, so startupSDK still
        // proceeds after a failed initialization.
        initializeJob = CoroutineScope(Dispatchers.IO).launch {
            if (initializeSystemResources() == InitializationResult.SUCCESS) {
                startWebServer()
            }
            _engineStatus = BraneRiaEngineState.Unregistered
        }
        resourcesJob = initializeJob
    }

    /**
     * Registers the common components with the given keys and, if a source url was provided,
     * starts processing it. Without a source url the SDK only initializes and then shuts down.
     */
    fun startupSDK(serverUrl: String, publicKey: String, privateKey: String, userId: String, externalDeviceId: String?) {
        if (publicKey.isEmpty()) throw IllegalArgumentException("publicKey is required")
        if (privateKey.isEmpty()) throw IllegalArgumentException("privateKey is required")
        if (userId.isEmpty()) throw IllegalArgumentException("userId is required")
        Logger.Forest.i("initializing BraneRia SDK with user: $userId")
        val initJob = initializeJob
        // Overwrites the init job reference, so shutdown can cancel only this later job.
        initializeJob = CoroutineScope(Dispatchers.IO).launch {
            CommonFunctions.registerBriridorCommonComponents(context, publicKey, privateKey, userId, externalDeviceId)
            // Waits for the init job, which sets Unregistered.
            initJob?.join()
            if (!initialized && _engineStatus == BraneRiaEngineState.Unregistered) {
                if (sourceURL.isNotEmpty()) {
                    startSDKProcessing()
                } else {
                    Logger.Forest.i("No source url provided, initializing only")
                    // With no source url the SDK is shut down right after registration, leaving it
                    // in the Shutdown state.
                    shutdown()
                }
                initializeJob = null
            }
        }
    }

    /**
     * Shuts down the SDK, blocking the calling thread until the shutdown job has been handled. On
     * the main thread it does not wait, since the shutdown tells the observer on that thread.
     */
    fun shutdownSync() {
        val shutdownJob = CoroutineScope(Dispatchers.IO).launch {
            // The shutdown runs under NonCancellable, and the outer job ends with it.
            withContext(NonCancellable) {
                shutdown()
            }
        }
        if (Looper.myLooper() != Looper.getMainLooper()) runBlocking { shutdownJob.join() }
    }

    /**
     * Shuts down the internal components of the SDK.
     */
    suspend fun shutdown() {
        //if we've already begun shutdown, we can go ahead and ignore this request
        if (isShutdown) return
        // Set before any teardown so that a reentrant call, such as from startSDKProcessing on
        // failed authentication, returns immediately.
        isShutdown = true
        listOfNotNull(initializeJob, resourcesJob).forEach {
            // Not the job this shutdown runs in (startupSDK's), or the observer is never told. The
            // constructor's job does not suspend, so it is waited for even after startupSDK's job
            // took its place: otherwise it could start the proxy or set Unregistered after this
            // teardown.
            if (!it.isCompleted && it != currentCoroutineContext()[Job]) it.cancelAndJoin()
        }
        if (proxy.isStarted()) {
            try {
                proxy.close()
            } catch (e: IOException) {
                Logger.Forest.d("Ignoring exception on proxy webserver close timeout")
            }
        }
        // Reading bitrateChannel here creates the channel if it was never used, along with its
        // consumer, only to close it.
        bitrateChannel.close()
        cacheManager.cancel(CancelReason.SHUTTING_DOWN)
        if (::parsingManager.isInitialized) {
            try {
                coroutineScope {
                    parsingManager.cancelParsing()
                }
            } catch (e: CancellationException) {
                Logger.Forest.v("Ignoring expected cancellation exception...")
            }
        }
        internalConfig.cleanUp()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        Logger.Forest.v("BraneRiaManager shutting down...")
        if (braneRiaSession) {
            // Launched separately so stats reporting does not delay shutdown.
            CoroutineScope(Dispatchers.IO).launch {
                // now that all engine components are stopped, close out the stats session
                runShutdown()
            }
        }
        CommonFunctions.releaseBriridorCommonComponents(context)
        _engineStatus = BraneRiaEngineState.Shutdown
        // The observer is always notified on the main thread.
        withContext(Dispatchers.Main) {
            config.braneRiaObserver.reportEngineStatusChanged(_engineStatus)
        }
    }

    @ExperimentalTime
    suspend fun findStreamItem(url: String): BaseStreamItem? {
        if (url.isNotEmpty()) {
            return parsingManager.loadManifest(url)
        } else {
            throw IllegalArgumentException("Parameter 'url' is required")
        }
    }

    suspend fun findSourceURL(url: String): String? {
        if (url.isNotEmpty()) {
            // Returns null while offline so callers don't resolve segments without a network.
            if (!networkReady) return null
            return parsingManager.findSegmentForUrl(url)
        } else {
            throw IllegalArgumentException("Parameter 'url' is required")
        }
    }

    /**
     * Queues the stream item for processing of its stream type.
     */
    suspend fun setLastStreamType(streamItem: BaseStreamItem): Job = withContext(dispatcher) {
        // Sending is launched so the caller gets a Job without suspending on the rendezvous
        // channel; items are handled in order by the single consumer.
        launch {
            bitrateChannel.send(streamItem)
        }
    }

    suspend fun processLastStreamTypeTypeSet(streamItem: BaseStreamItem) {
        // The cast throws ClassCastException for any item that is not a SegmentItem.
        streamItem as SegmentItem
        val parentItem = internalConfig.findItemForUuid(streamItem.parent.uuid) as BaseStreamItem
        if (parentItem is AudioMediaItem) {
            internalConfig.lastAudioSegmentRequested = streamItem
                reportOtherProgress(streamItem)
            return
        }
        if (parentItem is VideoStream) {
            val requestedSegment = internalConfig.lastVideoSegmentRequested
            // A new parent stream means the player switched bitrate; the same parent counts only
            // as progress.
            if (requestedSegment == null || requestedSegment.parent.uuid != streamItem.parent.uuid) {
                reportBitrateChange(parentItem, streamItem)
                internalConfig.lastVideoSegmentRequested = streamItem
            } else {
                reportBitrateProgress(parentItem, streamItem)
                internalConfig.lastVideoSegmentRequested = streamItem
            }
            return
        }
        internalConfig.lastOtherSegmentRequested = streamItem
        reportOtherProgress(streamItem)
    }


    /**
     * The parent check applies only while running and only when JVM assertions are enabled.
     */
    private suspend fun reportBitrateChange(videoStream: VideoStream, child: SegmentItem) {
        if (!isShutdown) assert(videoStream == child.parent)
        reportBitrateSelected(internalConfig, videoStream)
    }

    private suspend fun reportBitrateProgress(videoStream: VideoStream, child: BaseStreamItem) {
        reportBitrateProgress(internalConfig, videoStream)
    }

    private suspend fun reportOtherProgress(child: BaseStreamItem) {
        internalConfig.otherProgress()
    }

    internal var lastVideoSegmentRequested: SegmentItem?
        @Synchronized get() = internalConfig.lastVideoSegmentRequested
        @Synchronized set(value) {
            internalConfig.lastVideoSegmentRequested = value
        }

    internal var lastAudioSegmentRequested: SegmentItem?
        @Synchronized get() = internalConfig.lastAudioSegmentRequested
        @Synchronized set(value) {
            internalConfig.lastAudioSegmentRequested = value
        }

    internal var lastOtherSegmentRequested: SegmentItem?
        @Synchronized get() = internalConfig.lastOtherSegmentRequested
        @Synchronized set(value) {
            internalConfig.lastOtherSegmentRequested = value
        }

    internal fun startProcessing() {
        internalConfig.startProcessing()
    }

    internal fun stopProcessing() {
        internalConfig.stopProcessing()
    }

    val streamingUrl: String? get() {
        return if (braneRiaSession) {
            // In BraneRia mode the url is null until processing has started and the proxy
            // handler is installed.
            if (initialized && proxy.handler is BraneRiaProxy) parsingManager.mainItem.getLocalUrl(proxy.portNumber()) else null
        } else sourceURL
    }

    val complete: Boolean
        get() = internalConfig.complete

    fun getNetworkUnacceptable() = internalConfig.networkUnacceptable

    internal fun restartRequestsForItem(streamItem: BaseStreamItem) {
        if (isShutdown) return
        CoroutineScope(dispatcher).launch {
            cacheManager.processStreamItem(streamItem)
        }
    }

    companion object {
        const val BRANERIA_TRAFFIC_STATS_TAG = 77777

        val ABRandom by lazy { Random(System.currentTimeMillis()) }

        var networkReady: Boolean = false

        /**
         * Blocks the calling thread on a DataStore read; it runs from init, so constructing a
         * manager waits for preferences to load.
         */
        fun abPlaybackPercentage(context: Context) = runBlocking(Dispatchers.IO) { context.loadAbPlaybackPercentage() }

        fun useBraneRiaPlaybackforABTesting(context: Context): Boolean =
            abPlaybackPercentage(context).let {
                // Exact 0.0 and 1.0 skip the random draw, so those settings are deterministic; for
                // example 0.25 picks BraneRia when the draw is below 0.25, about one session in
                // four.
                if (it == 0.0) return false
                if (it == 1.0) return true
                val randomValue = ABRandom.nextDouble()
                Logger.Forest.v("Using A/B percentage $it with randomized value $randomValue")
                return randomValue < it
            }
    }

    internal fun initializeSystemResources(): InitializationResult {
        internalConfig.setServerConfigValues(
            ISettingsRepository.getInstance(context).serverSettings)
        eventRepository = IEventRepository.getInstance(context)
        setupNetworkMonitor()
        return when (DiskInitializer.initRootDirectory(context)) {
            DiskUtils.InitResult.SUCCESS -> InitializationResult.SUCCESS
            DiskUtils.InitResult.ROOT_CREATION_FAILED -> InitializationResult.ROOT_CREATION_FAILED
            DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE -> InitializationResult.FILE_SYSTEM_UNAVAILABLE
            DiskUtils.InitResult.ROOT_DIRECTORY_UNAVAILABLE -> InitializationResult.ROOT_DIRECTORY_UNAVAILABLE
        }
    }

    internal suspend fun startSDKProcessing() {
        FileStore.createInstanceDirectory(cacheManager.sessionId)

        internalConfig.startProcessing = System.currentTimeMillis()
        internalConfig.cacheInstanceId = cacheManager.sessionId
        parsingManager = ManifestParsingManager(sourceURL, internalConfig, cacheManager, eventRepository)
        if (braneRiaSession) {
            val authStatus = ISettingsRepository.getInstance(context)
                .serverSettings.authenticationStatus
            // Status 1 means authenticated; any other value shuts the SDK down before parsing
            // starts.
            if (authStatus != 1) {
                Logger.Forest.e("Unable to authenticate (status $authStatus), shutting down")
                shutdown()
                return
            }
            parsingManager.startParsing()
        }
        // In streaming mode parsing never starts, but the SDK is still marked initialized and
        // Started.
        initialized = true

        _engineStatus = BraneRiaEngineState.Started
        withContext(Dispatchers.Main) {
            config.braneRiaObserver.reportEngineStatusChanged(_engineStatus)
        }
    }

    /**
     * Initializes the proxy to be able to handle in-flight handling of requests
     * @return [InitializationResult.SUCCESS] if the proxy is running, otherwise the reason it could not be started
     */
    internal fun startWebServer(): InitializationResult {
        if (proxy.isRunning()) return InitializationResult.SUCCESS
        val localHost = try {
            // The streaming URL names "localhost", so the proxy listens where that name resolves.
            InetAddress.getByName("localhost")
        } catch (e: UnknownHostException) {
            Logger.Forest.e(e, "proxy init: unable to get local host address for localhost")
            //try again using explicit conversion
            try {
                InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
            } catch (fallbackError: UnknownHostException) {
                // Logs the original exception e, not fallbackError.
                Logger.Forest.e(e, "proxy init: unable to get local host address with 127.0.0.1")
                null
            }
        }
        if (localHost != null) {
            try {
                proxy.start(localHost)
            } catch (e: IOException) {
                Logger.Forest.e(e, "proxy init: unable to start play assure proxy")
                return InitializationResult.UNABLE_TO_START_SERVER
            }
            // proxy has to be running before this in order to determine the port
            proxy.setHandler(
                BraneRiaProxy(
                    sourceURL,
                    "http://${proxy.hostName()}:${proxy.portNumber()}",
                    this
                )
            )
            return InitializationResult.SUCCESS
        }
        return InitializationResult.LOCALHOST_UNAVAILABLE
    }

    override fun report(): Map<String, Any> {
        Logger.Forest.v("PlayStatsEventData fired report")
        return reportEvent(true)
    }

    /**
     * Create a playStats event and a simplified log message
     */
    internal fun reportEvent(queryForFinalized: Boolean): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        // Once finalized, every report returns an empty map.
        if (finalized) {
            Logger.Forest.e("Reporting event that has already been finalized.")
            return map
        }
        map["play_session_type"] = 1
        if (queryForFinalized) {
            // Only a report made after shutdown is marked finalized.
            map["play_session_finalized"] = if (isShutdown) 1 else 0
        } else map["play_session_finalized"] = 0
        map["play_manifest_url"] = sourceURL
        map["play_manifest_hash"] = internalConfig.manifestHash

        map["play_pam_bytes"] = internalConfig.downloadCacheBytes
        map["play_pam_download_complete"] = if (internalConfig.complete) 1 else 0
        map["play_pam_cache_avg_suspension_duration"] = internalConfig.averageCacheSuspensionDuration
        map["play_pam_cache_avg_resumption_duration"] = internalConfig.averageCacheResumptionDuration

        var totalRequestCount = 0
        var unusedSegmentCount = 0
        var unusedSegmentByteResponseCount: Long = 0
        var byteResponseHitCount: Long = 0
        internalConfig.lastRequestedVideoStream?.let { preferredBitrate ->
            map["play_pam_cache_instance_uuid"] = cacheManager.sessionId
            map["play_pam_bitrate"] = preferredBitrate.bitrate
            map["play_pam_bitrate_codecs"] = preferredBitrate.codecs
            map["play_pam_bitrate_resolution"] = preferredBitrate.getResolution()


            for (bitrate in internalConfig.progressivePreferredVideoStreams) {
                totalRequestCount += bitrate.lookAheadCount
                // Marks each stream as used while totals are gathered, so building a report
                // changes stream state.
                bitrate.markFinished()
                for (segment in bitrate.segments) {
                    // Segments with no downloaded bytes are left out of both the unused and the
                    // hit totals.
                    if (segment.downloadedBytes <= 0) continue
                    // A segment downloaded but never requested (no attempts) counts as unused
                    // cache.
                    if (segment.attempts <= 0) {
                        unusedSegmentCount++
                        unusedSegmentByteResponseCount += segment.downloadedBytes.toInt().toLong()
                    } else {
                        // Hits count only when the parent has been requested, where -1
                        // means never.
                        if ((segment.parent?.lastRequestTime ?: -1L) != -1L) {
                            byteResponseHitCount += segment.downloadedBytes.toInt().toLong()
                        }
                    }
                }
            }
            map["play_pam_segment_request_count"] = totalRequestCount
            map["play_pam_segment_count"] = preferredBitrate.segments.size

            map["play_pam_cache_segment_unused_count"] = unusedSegmentCount
            map["play_pam_cache_bytes_hit_count"] = byteResponseHitCount
            map["play_pam_cache_bytes_unused_count"] = unusedSegmentByteResponseCount


            map.putAll(internalConfig.bitrateStatistics.buildMetrics())
        }
        map["play_pam_cache_segment_hit_count"] = cacheManager.requestCount
        map["play_pam_processing_mode"] = internalConfig.processingMode.ordinal
        if (internalConfig.finishProcessing != -1L) {
            map["play_pam_download_elapse"] =
                ((internalConfig.finishProcessing - internalConfig.startProcessing)/1000.0).toInt()
        } else map["play_pam_download_elapse"] = -1
        Logger.Forest.v("play_session_stats event data: ${JSONObject(map)}")

        // this session's stats are now definitely finalized, regardless of whether a successful post occurs
        // further reports will only be logged
        if (isShutdown)  finalized = true
        return map
    }



    private fun startBitrateChannel() {
        CoroutineScope(dispatcher).launch {
            bitrateChannel.consumeEach {
                processLastStreamTypeTypeSet(it)
            }
        }
    }

    private fun setupNetworkMonitor() {
        val request = NetworkRequest.Builder()
        request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // VALIDATED requires Android M or later; older devices match on transport and internet
            // capability alone.
            request.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        val build = request.build()
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This initial state is only a snapshot; the callback registered below keeps it up
                // to date.
                val network = it.activeNetwork
                val capabilities = network?.let { it1 -> it.getNetworkCapabilities(it1) }
                capabilities?.let { networkCapabilities ->
                    networkReady =
                        (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                          networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                }
            } else {
                val info = it.activeNetworkInfo
                info?.let { _info ->
                    val type = _info.type
                    networkReady = (type == ConnectivityManager.TYPE_MOBILE) ||
                                   (type == ConnectivityManager.TYPE_WIFI) ||
                                   (type == ConnectivityManager.TYPE_ETHERNET)
                }
            }
            it.registerNetworkCallback(build, networkCallback)
        }
    }
}

/**
 * A single DataStore per process for this file name, which the DataStore library requires.
 */
val Context.BraneRiaPreferences: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

// region preference keys
val USER_AB_PLAYBACK_PERCENTAGE = doublePreferencesKey("ab_playback_percentage")

// endregion

val Context.abPlaybackPercentage: Flow<Double?> get() = BraneRiaPreferences.data.map { prefs -> prefs[USER_AB_PLAYBACK_PERCENTAGE] }

suspend fun Context.setAbPlaybackPercentage(percentage: Double) {
    BraneRiaPreferences.edit { it[USER_AB_PLAYBACK_PERCENTAGE] = percentage }
}

/**
 * A missing stored value falls back to 0.0, which always selects streaming playback.
 */
suspend fun Context.loadAbPlaybackPercentage() = abPlaybackPercentage.first() ?: 0.0
