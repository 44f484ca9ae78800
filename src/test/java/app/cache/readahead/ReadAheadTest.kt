/*
 * Checks that a manager behind the gate fetches segments ahead of the player into its session
 * folder. It also checks that the manager obeys count and disk-headroom limits, holds requests
 * while the network is down, and sends nothing after it stops. start applies minimumStartingIndex
 * 2 and a look-ahead of four before each test's own settings. It then loads the master and the
 * first variant through the proxy to learn the segment URLs. play records each path the player
 * asks for, so background is whatever else the origin saw; settle waits for a condition, then
 * leaves 800 ms for late requests.
 */
package app.cache.readahead

import com.briridor.braneria.BraneRiaConfig
import com.briridor.braneria.BraneRiaManager
import com.briridor.common.manifeststream.ParsingStatus
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

/** Read-ahead of the following segments, within the limits and the headroom, across network loss. */
@RunWith(RobolectricTestRunner::class)
class ReadAheadTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = Recorder()
    private val origin = Origin.hls()
    private val client = OkHttpClient()
    private lateinit var manager: BraneRiaManager
    private lateinit var segments: List<String>
    private val played = mutableSetOf<String>()

    @After
    fun tearDown() { observer.stop(manager); origin.close() }

    private fun get(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** Behind the gate with [mib] MiB free: the player loads the master and its first variant's playlist. */
    private fun start(mib: Long = 4096, configure: BraneRiaConfig.Builder.() -> Unit = {}) {
        freeSpace(context, mib)
        // configure runs after the defaults, so a test can override lookAheadSegmentCount.
        manager = behindGate(context, origin.url("/hls/master.m3u8"), observer) { minimumStartingIndex(2); lookAheadSegmentCount(4); configure() }
        network(context, true)
        // Any status other than InProcess is accepted; only the end of parsing matters here.
        observer.await(what = "parsing") { manager.parsingManager.streamsStatus.value != ParsingStatus.InProcess }
        val master = manager.streamingUrl!!.toHttpUrl()
        // The first URI line of the master is taken as the variant, whose segments are expected at
        // the low_n.ts paths.
        val variant = master.resolve(uris(get(master.toString())).first())!!
        segments = uris(get(variant.toString())).map { variant.resolve(it).toString() }
    }

    private fun uris(body: ByteArray) = String(body).lines().filter { it.isNotBlank() && !it.startsWith("#") }

    /** The player fetches segment [n] (1-based) and gets exactly the origin's bytes. */
    private fun play(n: Int) {
        // Recorded before the fetch, so the player's own request is never counted as background.
        played += path(n)
        assertArrayEquals(Origin.segmentBytes(path(n)), get(segments[n - 1]))
    }

    private fun path(n: Int) = "/hls/v/low_$n.ts"
    /**
     * Origin .ts requests not made through play, in arrival order; a path the player fetches later
     * drops out of this list too.
     */
    private fun background() = origin.log.filter { it.endsWith(".ts") && it !in played }
    private fun cached() = sessionFolder(context, manager).list()!!.filter { it.startsWith("vs-") }
    private fun inCache(path: String) = cached().any {
        // A cached file matches by its "-name" suffix and the full origin size, so a partly
        // written file does not count.
        it.endsWith("-" + path.substringAfterLast('/')) && File(sessionFolder(context, manager), it).length() == Origin.segmentBytes(path).size.toLong()
    }

    /** What more arrives within a short quiet period, after [done] held. */
    private fun settle(done: () -> Boolean) { observer.await(what = "background requests ${origin.log}") { done() }; Thread.sleep(800) }

    @Test
    fun readsAheadAndServesFromCache() {
        start()
        (1..3).forEach { play(it) }
        // without player requests; their files appear with the origin's sizes, each fetched once
        settle { background().size >= 4 && background().take(4).all { inCache(it) } }
        // No segment was fetched twice in the background.
        assertEquals(background().distinct(), background())
        // Parses the index from the path, for example /hls/v/low_5.ts gives "5.ts", then 5.
        val n = background().first().substringAfter('_').substringBefore('.').toInt()
        assertTrue(n > 3)
        play(n)
        // A single origin request shows that the player got the read-ahead copy.
        assertEquals(1, origin.count(path(n)))
    }

    @Test
    fun limitsStopReadAhead() {
        start { lookAheadMaximumVideoSegmentDownloadCount(3) }
        (1..3).forEach { play(it) }
        settle { background().size >= 3 }
        // With at most three downloads allowed, exactly three background requests arrive, and none
        // follow in the quiet period.
        assertEquals(3, background().size)
        // The first manager is stopped and the log cleared before a second manager with zero
        // look-ahead starts; tearDown stops that second one.
        observer.stop(manager)
        origin.log.clear()
        start { lookAheadSegmentCount(0) }
        (1..3).forEach { play(it) }
        settle { true }
        assertEquals(listOf<String>(), background())
    }

    @Test
    fun headroomPassesThroughAndStops() {
        start(mib = 50) { headroom(100) }
        (1..2).forEach { play(it) }
        settle { background().isNotEmpty() }
        // With 50 MiB free and a headroom of 100, a single background request for segment 4 is
        // passed through without a cache file, and nothing follows it.
        assertEquals(listOf(path(4)), background())
        assertEquals(listOf<String>(), cached())
    }

    @Test
    fun networkLossQueuesAndShutdownCancels() {
        start()
        val inner = origin.server.dispatcher
        // Wraps the origin's dispatcher so that every body arrives 150 ms late.
        origin.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = inner.dispatch(request).setBodyDelay(150, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        play(1)
        network(context, false)
        play(2)
        settle { true }
        assertEquals(listOf<String>(), background())
        // While offline, the read-ahead request is held in the queue instead of being sent.
        assertEquals(1, manager.cacheManager.queuedRequests.size)
        network(context, true)
        play(3)
        observer.await { background().isNotEmpty() }
        // Reconnecting empties the queue.
        assertTrue(manager.cacheManager.queuedRequests.isEmpty())
        observer.stop(manager)
        val sent = origin.log.size
        Thread.sleep(800)
        // The log gained no entries in the 800 ms after stop.
        assertEquals(origin.log.toList().subList(0, sent), origin.log.toList())
    }
}
