/*
 * Drives a local proxy's playback URLs with a plain HTTP client that stands in for the player. It
 * checks HLS and DASH manifests, segment and byte-range bodies, reuse of the cached copy, and
 * error answers. Each test assigns origin first, then calls start, which sets device state, puts a
 * manager behind the gate and waits for the parsing event before returning the streaming URL.
 * Every later URL is resolved from the text the proxy returned, so requests follow the manifests
 * as served. The shared client counts connection starts, and tearDown stops the manager before
 * closing the origin.
 */
package app.braneria.throttle

import com.briridor.braneria.BraneRiaManager
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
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

/** The player is served through the local proxy. */
@RunWith(RobolectricTestRunner::class)
class ProxyServingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = Recorder()
    private val connects = AtomicInteger()
    /**
     * Redirects are not followed, so a 301 from the proxy stays visible to the test; the listener
     * counts each new connection, which errorAnswers uses to show keep-alive.
     */
    private val player = OkHttpClient.Builder().followRedirects(false).readTimeout(10, TimeUnit.SECONDS)
        .eventListener(object : EventListener() {
            override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { connects.incrementAndGet() }
        }).build()
    private lateinit var origin: Origin
    /**
     * Null until start runs, so tearDown skips stopping when a test fails before a manager exists.
     */
    private var manager: BraneRiaManager? = null

    @After
    fun tearDown() {
        manager?.let { observer.stop(it) }
        origin.close()
    }

    private class Answer(val code: Int, val headers: okhttp3.Headers, val body: ByteArray) {
        val text get() = String(body)
    }

    /**
     * use closes the response after the body is read, which hands the connection back for the next
     * call.
     */
    private fun get(url: String) = player.newCall(Request.Builder().url(url).build()).execute().use {
        Answer(it.code, it.headers, it.body!!.bytes())
    }

    /** Starts behind the gate on [path] of [origin], does the host's part, and waits for parsing. */
    private fun start(path: String): String {
        freeSpace(context, 10_000)
        val m = behindGate(context, origin.url(path), observer).also { manager = it }
        network(context, true)
        observer.await(what = "parsing") { "parsingSuccess" in observer.events }
        return m.streamingUrl!!
    }

    /**
     * Takes the first non-tag line containing part, and throws NoSuchElementException when none
     * matches.
     */
    private fun lineOf(text: String, part: String) = text.lines().first { !it.startsWith("#") && part in it }
    /**
     * part is inserted into the pattern as it stands; the capture is the whole quoted URI
     * attribute value that contains it.
     */
    private fun uriOf(text: String, part: String) =
        Regex("URI=\"([^\"]*$part[^\"]*)\"").find(text)!!.groupValues[1]

    @Test
    fun hlsPlayback() {
        origin = Origin.hls()
        val masterUrl = start("/hls/master.m3u8")
        // The master URL must be on localhost with a port, and carry sa=1 and a 36-character mid
        // of hex digits and dashes.
        assertTrue(masterUrl, Regex("http://localhost:\\d+/virtualasset\\.m3u8\\?sa=1&mid=[0-9a-f-]{36}").matches(masterUrl))
        val master = get(masterUrl)
        assertEquals(200, master.code)
        assertEquals("application/vnd.apple.mpegurl", master.headers["content-type"])
        assertEquals(master.body.size.toString(), master.headers["Content-Length"])
        assertTrue(master.text.startsWith("#EXTM3U"))

        val base = masterUrl.toHttpUrl()
        // Variant lines are relative and resolve against the master URL; segment lines below
        // resolve against the variant URL instead.
        val midUrl = base.resolve(lineOf(master.text, "v/mid.m3u8"))!!
        val mid = get(midUrl.toString())
        assertEquals(200, mid.code)
        assertTrue(mid.text, mid.text.contains("#EXTINF"))

        val segUrl = midUrl.resolve(lineOf(mid.text, "idx=2"))!!.toString()
        val first = get(segUrl)
        assertEquals(200, first.code)
        assertArrayEquals(Origin.segmentBytes("/hls/v/mid_2.ts"), first.body)
        // The init section is named in a URI attribute rather than on a plain line, hence uriOf.
        val init = get(midUrl.resolve(uriOf(mid.text, "misid"))!!.toString())
        assertArrayEquals(Origin.segmentBytes("/hls/v/mid_init.mp4"), init.body)

        val audio = get(base.resolve(uriOf(master.text, "audio.m3u8"))!!.toString())
        val ranged = get(base.resolve(lineOf(audio.text, "aud_all.aac"))!!.toString())
        // The audio playlist points into one file by byte range, so the proxy must return bytes
        // 1000 up to 6000, 5000 bytes, not the whole file.
        assertArrayEquals(Origin.segmentBytes("/hls/a/aud_all.aac").copyOfRange(1000, 6000), ranged.body)

        val size = Origin.segmentBytes("/hls/v/mid_2.ts").size.toLong()
        // Waits until the session folder holds a full-size copy of segment 2, so the repeat fetch
        // can be answered from disk.
        observer.await(what = "the cached copy") {
            sessionFolder(context, manager!!).walk().any { it.name.endsWith("mid_2.ts") && it.length() == size }
        }
        val requests = origin.count("/hls/v/mid_2.ts")
        assertArrayEquals(first.body, get(segUrl).body)
        // An unchanged origin count shows that the repeat, with identical bytes, came from the
        // cache.
        assertEquals(requests, origin.count("/hls/v/mid_2.ts"))
    }

    @Test
    fun dashPlayback() {
        origin = Origin.dash()
        val mpdUrl = start("/dash/manifest.mpd")
        assertTrue(mpdUrl, mpdUrl.contains("/virtualasset.mpd"))
        val mpd = get(mpdUrl)
        assertEquals(200, mpd.code)
        assertTrue(mpd.text.contains("<MPD"))
        // The 36-character id of the 1 Mbps representation becomes the sid of the segment request.
        val sid = Regex("id=\"([0-9a-f-]{36})\" bandwidth=\"1000000\"").find(mpd.text)!!.groupValues[1]
        val third = get(mpdUrl.toHttpUrl().resolve("segment?sa=1&sid=$sid&isv&idx=3")!!.toString())
        assertEquals(200, third.code)
        assertArrayEquals(Origin.segmentBytes("/dash/v_v1_3.m4s"), third.body)
    }

    @Test
    fun errorAnswers() {
        origin = Origin.hls()
        val masterUrl = start("/hls/master.m3u8")
        val base = masterUrl.toHttpUrl()
        val lowUrl = base.resolve(lineOf(get(masterUrl).text, "v/low.m3u8"))!!
        // failing makes the origin refuse low_4.ts, so the proxy cannot serve those bytes itself.
        origin.failing.add("/hls/v/low_4.ts")
        val moved = get(lowUrl.resolve(lineOf(get(lowUrl.toString()).text, "idx=4"))!!.toString())
        // The proxy answers with a redirect to the origin URL, which this client does not follow.
        assertEquals(301, moved.code)
        assertEquals(origin.url("/hls/v/low_4.ts"), moved.headers["Location"])
        val unknown = get(base.resolve("/segment?sa=1&sid=nosuch&idx=1")!!.toString())
        assertEquals(404, unknown.code)
        val plain = get(base.resolve("/segment?sid=nosuch&idx=1")!!.toString())
        // Without sa=1, either status is accepted.
        assertTrue(plain.code == 404 || plain.code == 500)
        // Each answer without a body must declare a length of zero; with an exact length the
        // client can keep using the same connection.
        for (bodiless in listOf(moved, unknown, plain)) assertEquals("0", bodiless.headers["Content-Length"])
        assertEquals(200, get(masterUrl).code)
        // Every call in this test, the error answers included, went over the first connection.
        assertEquals("one kept-alive connection", 1, connects.get())
    }
}
