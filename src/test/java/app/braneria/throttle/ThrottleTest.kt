/*
 * Exercises bandwidth measurement and throttling around a manager started behind the gate on the
 * HLS origin. start waits until the three preferred video streams have segments. item wraps a
 * stream's segment as a SegmentItem for the current session; that tag decides whether a download
 * is sampled and how the monitor reacts. The first test feeds the bitrate chart through the cache
 * queue and checks when read-ahead pauses and resumes. The second walks a ThrottleBandwidthMonitor
 * through its states, and the third compares a throttled proxy response with an unthrottled one.
 * All three read and write the config's shared bitrate chart, so the order of samples within a
 * test matters.
 */
package app.braneria.throttle

import app.braneria.throttle.ThrottleState.*
import braneria.manifest.Segment
import braneria.manifest.SegmentItem
import braneria.manifest.StreamItem
import com.briridor.braneria.BraneRiaConfig
import com.briridor.braneria.BraneRiaManager
import com.briridor.braneria.BraneRiaProcessingMode
import com.briridor.common.manifeststream.ManifestType
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.*

/** Bandwidth samples, cache throttling, the player throttle monitor and a throttled proxy response. */
@RunWith(RobolectricTestRunner::class)
class ThrottleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = Recorder()
    private val origin = Origin.hls()
    private lateinit var manager: BraneRiaManager
    // Read anew on each access, so it follows the manager created by the latest start.
    private val config get() = manager.internalConfig
    private val streams get() = config.progressivePreferredVideoStreams

    @After
    fun tearDown() { observer.stop(manager); origin.close() }

    private fun start(configure: BraneRiaConfig.Builder.() -> Unit = {}) {
        manager = behindGate(context, origin.url("/hls/master.m3u8"), observer, configure)
        // monitorStates names these three low, mid and high, in this order.
        observer.await { streams.size == 3 && streams.all { it.segments.isNotEmpty() } }
    }

    // By default, the second segment of parent as a bitrate-type video item.
    private fun item(parent: StreamItem, type: ManifestType = ManifestType.ManifestTypeBitrate, segment: Segment = parent.segments[1]) =
        SegmentItem(segment, type, parent, manager.cacheManager.sessionId)

    @Test
    fun interceptorSamplesAndCacheThrottle() {
        start()
        val chart = config.bitrateStatistics
        val queue = manager.cacheManager.cacheQueue
        // Times the whole exchange, from sending the request to reading the last body byte, in
        // nanoseconds.
        fun download(url: String, tag: Any?): Long {
            val begin = System.nanoTime()
            runBlocking { queue.execute(Request.Builder().url(url).tag(tag).build()) }!!.source.use { it.readByteArray() }
            return System.nanoTime() - begin
        }
        val high = streams[2]
        val bytes = Origin.segmentBytes("/hls/v/high_2.ts").size
        // A slow body: the sample spans the whole download, not only the wait for the headers.
        origin.slow += "/hls/v/high_2.ts"
        val nanos = download(high.segments[1].segmentUrl, item(high))
        assertEquals(1L, chart.sampleCount)
        // bytes * 8e3 / nanos is megabits per second: bits times 1e9 ns per second, over 1e6 bits
        // per megabit. The sample must be at least that rate but under twice it, so its time span
        // lies between half the download and all of it.
        assertTrue(chart.previousValue >= bytes * 8e3 / nanos)
        assertTrue("${chart.previousValue} Mbps", chart.previousValue < 2 * bytes * 8e3 / nanos)
        val audio = config.audioStreams.first() as StreamItem
        download(origin.url("/hls/a/aud_2.ts"), item(audio, ManifestType.ManifestTypeAudio, Segment(2, origin.url("/hls/a/aud_2.ts"))))
        download(origin.url("/hls/v/low.m3u8"), null)
        // Neither the audio item nor the untagged playlist request added a sample, so the count
        // stays at one.
        assertEquals(1L, chart.sampleCount)

        // Too few samples: the cache keeps reading ahead, whatever the mean.
        config.lastRequestedVideoStream = high
        // Twenty very low samples still leave the chart not ready.
        repeat(20) { chart.addSample(0.01) }
        config.updateCacheStatus()
        assertTrue(config.continueReadAheadProcessing(queue))

        // Ready and below requiredCacheMbps (3.2 from the last requested stream): the next video download throttles the cache.
        repeat(20_000) { chart.addSample(0.01) }
        download(high.segments[2].segmentUrl, item(high, segment = high.segments[2]))
        assertTrue(chart.mean < config.requiredCacheMbps)
        assertFalse(config.continueReadAheadProcessing(queue))
        // The ping fetches the stream's first segment and lifts the throttle on loopback speed.
        observer.await(what = "ping lifts the cache throttle") { config.continueReadAheadProcessing(queue) }
        // By the time the throttle lifts, the stream's first segment has been requested at least
        // three times.
        assertTrue(origin.count("/hls/v/high_1.ts") >= 3)
    }

    @Test
    fun monitorStates() {
        start()
        val (low, mid, high) = streams
        val monitor = ThrottleBandwidthMonitor(config)
        // Each request reports a 40,000-byte response at time 0.0 and returns the Response, so the
        // chunking set by the monitor can be read.
        fun request(stream: StreamItem, segment: Segment = stream.segments[1]) =
            Response().apply { byteCount = 40_000 }.also { monitor.onSegmentRequest(it, item(stream, segment = segment), 0.0) }

        request(mid)
        // With no samples, the monitor stays in TooFewSamples but still moves the preferred stream
        // to the one requested.
        assertEquals(ThrottleBandwidthState_TooFewSamples, monitor.state)
        assertEquals(mid, config.preferredVideoStream)
        request(high)
        assertEquals(high, config.preferredVideoStream)

        // Thirty samples of 2.0 make the chart ready with a mean that a high request lies above.
        repeat(30) { config.bitrateStatistics.addSample(2.0) }
        val throttled = request(high)
        assertEquals(ThrottleBandwidthState_BitrateAboveMean, monitor.state)
        assertEquals(mid, config.preferredVideoStream)
        assertTrue(config.playerThrottled && mid.isThrottled)
        assertEquals(20_000L, throttled.bytesPerChunk)
        // 40,000 bytes are 320,000 bits, which take 0.1 s at 3.2 Mbps; in two 20,000-byte chunks
        // that is 50 ms, or 50,000,000 ns, per chunk.
        assertEquals(50_000_000L, throttled.delayPerChunk) // 40 KB at 3.2 Mbps, in two chunks
        observer.await { "throttled true" in observer.events }

        // Four requests for the preferred stream are hits; the fifth reaches the threshold and
        // lifts the throttle.
        repeat(4) { request(mid); assertEquals(ThrottleBandwidthState_BitrateHit, monitor.state) }
        request(mid)
        assertEquals(ThrottleBandwidthState_BitrateHitThresholdReached, monitor.state)
        assertFalse(config.playerThrottled)
        observer.await { "throttled false" in observer.events }

        request(high)
        // After one request away from mid, four requests for low are misses; the fifth reaches the
        // threshold, and the preferred stream follows down to low.
        repeat(4) { request(low); assertEquals(ThrottleBandwidthState_BitrateMiss, monitor.state) }
        request(low)
        assertEquals(ThrottleBandwidthState_BitrateMissThresholdReached, monitor.state)
        assertEquals(low, config.preferredVideoStream)

        // An init section of mid (index 0, alternative) followed by a high segment is a mismatch
        // that throttles on high; the next mid request returns to normal playback and clears it.
        request(mid, Segment(0, origin.url("/hls/v/mid_init.mp4"), alternative = true))
        request(high)
        assertEquals(ThrottleBandwidthState_MediaInitializationSectionMismatch, monitor.state)
        assertTrue(config.playerThrottled && high.isThrottled)
        request(mid)
        assertEquals(ThrottleBandwidthState_NormalPlayback, monitor.state)
        assertFalse(config.playerThrottled || high.isThrottled)

        // Backstop: checked at construction, and the preferred stream then never changes.
        config.processingMode = BraneRiaProcessingMode.Backstop
        config.preferredVideoStream = mid
        val backstop = ThrottleBandwidthMonitor(config)
        // Target and throttle bitrates are fixed when the monitor is built: 1.6 Mbps and 3.2 Mbps
        // here.
        assertEquals(1600000L to 3200000L, backstop.targetBitrate to backstop.throttleBitrate)
        listOf(low, high).forEach { backstop.onSegmentRequest(Response(), item(it), 0.0) }
        assertEquals(mid, config.preferredVideoStream)

        // Basic: only logs.
        config.processingMode = BraneRiaProcessingMode.Basic
        val basic = ThrottleBandwidthMonitor(config)
        val response = Response().apply { byteCount = 40_000 }
        basic.onSegmentRequest(response, item(high), 0.0)
        // Although the chart holds thirty samples by now, the Basic monitor reports TooFewSamples
        // and puts no delay on the response.
        assertEquals(ThrottleBandwidthState_TooFewSamples, basic.state)
        assertEquals(0L, response.delayPerChunk)
    }

    @Test
    fun throttledProxyResponse() {
        freeSpace(context, 10_000)
        // A maximum look-ahead download count of zero stops background fetching, so only the
        // player's request reaches the origin and the chart.
        start { lookAheadMaximumVideoSegmentDownloadCount(0) }
        network(context, true)
        val client = OkHttpClient()
        fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        // Variant and segment lines are relative, so they are appended to the streaming URL's
        // directory.
        val base = manager.streamingUrl!!.substringBeforeLast("/") + "/"
        val variant = String(get(manager.streamingUrl!!)).lines().first { it.startsWith("v/high") }
        val segment = base + "v/" + String(get(base + variant)).lines().first { it.startsWith("high_2.ts") }
        fun timed(): Long {
            val begin = System.nanoTime()
            assertArrayEquals(Origin.segmentBytes("/hls/v/high_2.ts"), get(segment))
            return System.nanoTime() - begin
        }
        timed()
        // Read-ahead is off: the player's own segment download fed the chart.
        val chart = config.bitrateStatistics
        observer.await(what = "the player's segment feeds the chart") { chart.sampleCount == 1L }
        // Once the mirrored copy is on disk, both measured responses come from the cache.
        observer.await { config.lastVideoSegmentRequested?.run { mirroredSource == null && existsLocally() } == true }
        val plain = timed()

        // The cached response added no sample.
        assertEquals(1L, chart.sampleCount)
        // Adds 0.01 samples until the chart is ready and its mean is under 0.5.
        while (!chart.isReady() || chart.mean >= 0.5) chart.addSample(0.01)
        val slow = timed()
        // Below every stream: throttled to the lowest, served at the next one up (1.6 Mbps).
        val expected = Origin.segmentBytes("/hls/v/high_2.ts").size * 8e9 / 1_600_000
        assertTrue("throttled $slow ns, expected $expected", slow >= 0.9 * expected)
        assertTrue("throttled $slow ns vs unthrottled $plain ns", slow > 3 * plain)
        observer.await { "throttled true" in observer.events }
    }
}
