/*
 * Runs the manifest parser on HLS playlists from a local Origin and checks both the stream model
 * in internalConfig and the rewritten playlists in the session folder. parse registers the Origin
 * for teardown, starts a manager through behindGate on one path, and returns when manifest status
 * and stream status have both left InProcess. file reads the single session file whose name
 * contains a given string, such as Master or a stream's uuid. Video playlists are parsed during
 * parse, while the audio playlist is parsed only when loadManifest is called with its rewritten
 * URI.
 */
package braneria.manifest

import com.briridor.braneria.BraneRiaManager
import com.briridor.common.manifeststream.ParsingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Origin
import testsupport.Recorder
import testsupport.behindGate
import testsupport.sessionFolder

/** Parse and rewrite an HLS master playlist and its media playlists. */
@RunWith(RobolectricTestRunner::class)
class HlsParsingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = Recorder()
    private val managers = mutableListOf<BraneRiaManager>()
    /**
     * Each test builds its own Origin, so parse collects them for tearDown to close.
     */
    private val origins = mutableListOf<Origin>()

    @After
    fun tearDown() {
        managers.forEach { observer.stop(it) }
        origins.forEach { it.close() }
    }

    /** Parses [path] of [origin] and waits until both statuses have left InProcess. */
    private fun parse(origin: Origin, path: String = "/hls/master.m3u8"): BraneRiaManager {
        origins += origin
        val m = behindGate(context, origin.url(path), observer).also { managers += it }
        observer.await(what = "parsing") {
            m.parsingManager.manifestStatus.value != ParsingStatus.InProcess &&
                m.parsingManager.streamsStatus.value != ParsingStatus.InProcess
        }
        return m
    }

    /**
     * single throws unless exactly one file name contains name.
     */
    private fun BraneRiaManager.file(name: String) =
        sessionFolder(context, this).listFiles()!!.single { name in it.name }.readText()

    @Test
    fun parsesAndRewritesMasterAndMediaPlaylists() {
        val origin = Origin.hls()
        val m = parse(origin)
        val c = m.internalConfig
        assertEquals(ParsingStatus.Success, m.parsingManager.manifestStatus.value)
        assertEquals(ParsingStatus.Success, m.parsingManager.streamsStatus.value)
        assertTrue(observer.events.toString(), "parsingSuccess" in observer.events)
        // The variants come out in ascending bandwidth, matching the order low, mid, high used in
        // the loop below.
        assertEquals(listOf(800000L, 1600000L, 3200000L), c.progressivePreferredVideoStreams.map { it.bitrate })
        assertEquals(3, c.videoStreams.size)
        val audio = c.audioStreams.single() as StreamItem
        val subs = c.subtitleStreams.single()

        val master = m.file("Master")
        // The I-frame stream from the source master is not written to the rewritten master.
        assertFalse(master, "I-FRAME" in master)
        // Rendition URIs stay relative and gain mid, which is set to the stream's uuid.
        assertTrue(master, "URI=\"a/audio.m3u8?sa=1&mid=${audio.uuid}\"" in master)
        assertTrue(master, "URI=\"s/subs.m3u8?sa=1&mid=${subs.uuid}\"" in master)
        for ((name, v) in listOf("low", "mid", "high").zip(c.progressivePreferredVideoStreams)) {
            assertTrue(master, "BANDWIDTH=${v.bitrate},CODECS=\"${v.codecs}\"" in master)
            assertTrue(master, "\nv/$name.m3u8?sa=1&mid=${v.uuid}\n" in master)
            assertEquals(12, v.segments.size)
            // The source playlist alternates absolute and relative entries. Index 1 is the
            // relative name mid_2.ts, low_2.ts or high_2.ts, resolved against /hls/v/.
            assertEquals(origin.url("/hls/v/${name}_2.ts"), v.segments[1].segmentUrl)
            val playlist = m.file(v.uuid)
            // Odd entries, which were absolute URLs at the origin, and even entries are both
            // written back as bare names with sid, a 1-based idx and isv.
            assertTrue(playlist, "\n${name}_1.ts?sa=1&sid=${v.uuid}&idx=1&isv\n" in playlist)
            assertTrue(playlist, "\n${name}_12.ts?sa=1&sid=${v.uuid}&idx=12&isv\n" in playlist)
            // Only mid was generated with an EXT-X-MAP line, so only its playlist carries the
            // rewritten map with misid.
            assertEquals(name == "mid", "#EXT-X-MAP:URI=\"mid_init.mp4?sa=1&misid=${v.uuid}&idx=1\"" in playlist)
        }

        // The audio playlist is fetched when the player first asks for it.
        val item = runBlocking { m.parsingManager.loadManifest("a/audio.m3u8?sa=1&mid=${audio.uuid}") }
        // item comes from loadManifest called with the URI exactly as it was rewritten in the
        // master, and it is the audio stream item itself.
        assertEquals(audio, item)
        assertEquals(12, audio.segments.size)
        // BYTERANGE 5000@1000 means a length of 5000 starting at offset 1000.
        assertEquals(1000 to 5000, audio.segments[0].byteRangeStart to audio.segments[0].byteRangeLength)
        val playlist = m.file(audio.uuid)
        // The range is kept only in the parsed segment; the rewritten playlist lists aud_all.aac
        // as a plain entry.
        assertFalse(playlist, "BYTERANGE" in playlist)
        assertTrue(playlist, "\naud_all.aac?sa=1&sid=${audio.uuid}&idx=1\n" in playlist)
        assertTrue(playlist, "\naud_2.ts?sa=1&sid=${audio.uuid}&idx=2\n" in playlist)
    }

    @Test
    fun inlineMediaPlaylistIsTheOnlyVariant() {
        // Origin.inline serves a VOD media playlist in place of a master. It becomes one
        // HlsManifest variant, and its segments are written into the Master file.
        val m = parse(Origin.inline())
        assertEquals(ParsingStatus.Success, m.parsingManager.streamsStatus.value)
        val v = m.internalConfig.videoStreams.single()
        assertTrue(v is HlsManifest)
        assertEquals(12, v.segments.size)
        assertTrue(m.file("Master"), "\nsolo_2.ts?sa=1&sid=${v.uuid}&idx=2&isv\n" in m.file("Master"))
    }

    @Test
    fun bodyThatIsNeitherHlsNorDashFails() {
        // An HTML body fails at the manifest stage and is reported as ManifestParsingFailureError.
        val m = parse(Origin.hls("/hls/x.m3u8" to "<html>not a manifest</html>\n"), "/hls/x.m3u8")
        assertEquals(ParsingStatus.Failure, m.parsingManager.manifestStatus.value)
        observer.await(what = "report") { observer.events.any { it.startsWith("parsingFail ManifestParsingFailureError") } }
    }

    @Test
    fun variantThatAnswers404FailsTheSubManifests() {
        // The master still parses, but the high variant now points at a path that the origin
        // answers with 404. Stream parsing therefore fails, and the error names that path.
        val m = parse(Origin.hls("/hls/x.m3u8" to Origin.MASTER.replace("v/high.m3u8", "v/gone.m3u8")), "/hls/x.m3u8")
        assertEquals(ParsingStatus.Success, m.parsingManager.manifestStatus.value)
        assertEquals(ParsingStatus.Failure, m.parsingManager.streamsStatus.value)
        assertTrue(m.parsingManager.subManifestError.value, "v/gone.m3u8" in m.parsingManager.subManifestError.value)
        val low = m.internalConfig.videoStreams.minByOrNull { it.bitrate }!!
        // Once stream parsing has failed, loadManifest returns null even for the low variant,
        // which did parse.
        assertNull(runBlocking { m.parsingManager.loadManifest("v/low.m3u8?sa=1&mid=${low.uuid}") })
        observer.await(what = "report") { observer.events.any { it.startsWith("parsingFail SubManifestParsingFailureError") } }
    }

    @Test
    fun waitingEndsWithAnyOutcomeAndCancelledParsingPublishesNothing() {
        // ParsingWaitLambda.await must return once the flow leaves InProcess, here on Failure.
        // withTimeout turns a hang into a test failure after 5 s.
        val status = MutableStateFlow(ParsingStatus.InProcess)
        runBlocking {
            launch { status.value = ParsingStatus.Failure }
            withTimeout(5_000) { ParsingWaitLambda(status).await() }
        }

        val m = parse(Origin.hls())
        // The status is reset to InProcess, and the action runs in a scope whose Job is already
        // cancelled. The expected result is null with the status left unchanged.
        m.parsingManager.streamsStatus.value = ParsingStatus.InProcess
        assertNull(runBlocking { SubManifestParseAction(m.parsingManager).run(CoroutineScope(Job().apply { cancel() })) })
        assertEquals(ParsingStatus.InProcess, m.parsingManager.streamsStatus.value)
    }

    @Test
    fun variantsWithDifferentSegmentCountsFail() {
        // The high playlist is replaced by one with 10 segments, while low and mid keep 12.
        val m = parse(Origin.hls("/hls/v/high.m3u8" to Origin.mediaPlaylist("high", count = 10)))
        assertEquals(ParsingStatus.Failure, m.parsingManager.streamsStatus.value)
        assertEquals("Sub-manifests contain different segment counts", m.parsingManager.subManifestError.value)
    }
}
