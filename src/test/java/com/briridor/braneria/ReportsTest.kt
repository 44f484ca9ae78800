/*
 * Checks what a session reports while segments are fetched through its proxy: observer infos for
 * bitrate changes and progress, the stats map from report(), and the effects of shutdown. start
 * builds a manager behind the gate, reports an available network and 10,000 MiB of free space, and
 * waits for stream parsing. It then reads the master through streamingUrl and resolves the first
 * two variant playlists into segment URLs. get fetches one URL with OkHttp, and playStats reads
 * stored play_stats events for this origin's master.
 */
package com.briridor.braneria

import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.repository.interfaces.IEventRepository
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Origin
import testsupport.Recorder
import testsupport.behindGate
import testsupport.freeSpace
import testsupport.network
import testsupport.sessionFolder

/** Status reports to the observer, the play-session stats map, and shutdown. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = Recorder()
    private val origin = Origin.hls()
    private val client = OkHttpClient()
    private val repository = IEventRepository.getInstance(context)
    private lateinit var manager: BraneRiaManager

    @After
    fun tearDown() { observer.stop(manager); origin.close() }

    private fun get(url: HttpUrl) = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
    /**
     * Non-blank lines that are not tags are URIs. Each is resolved against the URL it came from,
     * so relative entries become absolute.
     */
    private fun uris(url: HttpUrl) = get(url).lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { url.resolve(it)!! }

    /** Starts behind the gate as the player would, and returns the segment URLs of the first two variants. */
    private fun start(): List<List<HttpUrl>> {
        manager = behindGate(context, origin.url("/hls/master.m3u8"), observer)
        // Network availability and free space are reported after the manager exists, through the
        // Android shadows.
        network(context, true)
        freeSpace(context, 10_000)
        observer.await(what = "parsing") { manager.parsingManager.streamsStatus.value != ParsingStatus.InProcess }
        // take(2) keeps the low and mid variants, the first two in master order.
        return uris(manager.streamingUrl!!.toHttpUrl()).take(2).map { uris(it) }
    }

    /**
     * Filtered to this origin's master URL, so events from other sessions in the repository are
     * ignored.
     */
    private fun playStats() = repository.events.filter { it.kind == "play_stats" }.map { (it.payload as PlayStatsEventData).data }
        .filter { it["play_manifest_url"] == origin.url("/hls/master.m3u8") }

    @Test
    fun servedSegmentsReportBitrateChangesAndProgressInOrder() {
        // Requesting low[0], low[1] and then mid[2] should produce three reports: change,
        // progress, and change again on the switch to mid.
        val (low, mid) = start()
        get(low[0]); get(low[1]); get(mid[2])
        observer.await(what = "three reports") { observer.infos.size >= 3 }
        assertEquals(listOf("change", "progress", "change"), observer.infos.map { it.first })
        val streams = observer.infos.map { it.second.videoStreams.single() }
        assertEquals(listOf(800_000L, 800_000L, 1_600_000L), streams.map { it.bitrate })
        // requestedCount counts requests at the current bitrate: 1, then 2, then back to 1 after
        // the switch.
        assertEquals(listOf(1, 2, 1), streams.map { it.requestedCount })
        with(streams[0]) {
            // itemCount is the variant's 12 segments, and codecs and resolution come from the
            // master's STREAM-INF line.
            assertEquals(12, itemCount)
            assertEquals("avc1.4d401e,mp4a.40.2", codecs)
            assertEquals("640x360", resolution)
        }
        assertEquals("960x540", streams[2].resolution)
        val info = observer.infos[0].second
        assertEquals(listOf("English"), info.audioStreams.map { it.language })
        assertEquals(listOf("en"), info.subTitles.map { it.language })
    }

    @Test
    fun completionAndTheStatsMapThenFinalizedWithinTheCloseOut() {
        val (low, _) = start()
        assertFalse(manager.complete)
        get(low[0])
        // The wait also requires downloadCacheBytes above zero, so the estimate is read only after
        // bytes have been counted.
        observer.await(what = "first report and its bytes") { observer.infos.isNotEmpty() && manager.internalConfig.downloadCacheBytes > 0 }
        val info = observer.infos[0].second
        val estimate = info.estimatedTimeRemaining
        // The estimate must be positive unless the session already counts as complete.
        assertTrue("estimate $estimate", estimate > 0 || info.complete)
        low.drop(1).forEach { get(it) }
        observer.await(what = "complete") { manager.complete }
        // The info object taken from the first report now reads 0.0 as well, so a reported info
        // reflects later state rather than a snapshot.
        assertEquals(0.0, info.estimatedTimeRemaining, 0.0)

        // Before stop, report() gives session type 1 and finalized 0, along with the low variant's
        // bitrate, resolution, segment count and the processing mode.
        val stats = manager.report()
        assertEquals(1, stats["play_session_type"])
        assertEquals(0, stats["play_session_finalized"])
        assertEquals(origin.url("/hls/master.m3u8"), stats["play_manifest_url"])
        assertTrue((stats["play_manifest_hash"] as String).length == 64)
        assertTrue((stats["play_pam_bytes"] as Long) > 0)
        assertEquals(1, stats["play_pam_download_complete"])
        assertEquals(800_000L, stats["play_pam_bitrate"])
        assertEquals("640x360", stats["play_pam_bitrate_resolution"])
        assertEquals(12, stats["play_pam_segment_count"])
        // At least the 12 low segments were requested.
        assertTrue((stats["play_pam_segment_request_count"] as Int) >= 12)
        assertTrue((stats["play_pam_download_bitrate_count"] as Int) > 0)
        assertEquals(BraneRiaProcessingMode.Monitor.ordinal, stats["play_pam_processing_mode"])

        val folder = sessionFolder(context, manager)
        // Stopping finalizes the stats: the next report() shows finalized 1, and calls after that
        // return an empty map.
        observer.stop(manager)
        assertEquals(1, manager.report()["play_session_finalized"])
        assertEquals(emptyMap<String, Any>(), manager.report())
        // The folder's removal is awaited. Because report() already handed out the stats, no
        // play_stats event is stored for this master.
        observer.await(what = "close-out") { !folder.exists() }
        assertEquals(0, playStats().size)
    }

    @Test
    fun shutdownStopsEverythingOnceAndClosesOutTheStats() {
        val (low, _) = start()
        get(low[0])
        val port = manager.proxy.portNumber()
        val folder = sessionFolder(context, manager)
        assertTrue(folder.isDirectory)
        val offMain = observer.offMainThread
        observer.stop(manager)
        // Stopping makes no further observer call off the main thread.
        assertEquals(offMain, observer.offMainThread)
        // After stop, the proxy's port no longer accepts connections.
        assertFalse(try { Socket("127.0.0.1", port).close(); true } catch (e: IOException) { false })
        assertTrue(manager.parsingManager.shuttingDown && manager.cacheManager.isShutdown)

        // A second shutdown from another thread must return within 5 s.
        val again = CountDownLatch(1)
        Thread { runBlocking { manager.shutdown() }; again.countDown() }.start()
        assertTrue(again.await(5, TimeUnit.SECONDS))
        observer.await(what = "close-out") { !folder.exists() }
        // Only one Shutdown state is delivered, despite the second call.
        assertEquals(listOf(BraneRiaEngineState.Shutdown), observer.states.toList())
        // Stats that report() never handed out are stored once, as a play_stats event with
        // finalized 0.
        assertEquals(0, playStats().single()["play_session_finalized"])
        assertEquals(emptyMap<String, Any>(), manager.report())
    }
}
