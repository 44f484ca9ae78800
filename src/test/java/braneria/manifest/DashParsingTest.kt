/*
 * Runs the manifest parser on DASH MPDs served by a local Origin, then checks two things: the
 * parsed stream model and the rewritten MPD that the session writes to its folder. Each test calls
 * parse, which starts a manager through behindGate on one Origin path and returns once manifest
 * status and stream status have both left InProcess. The assertions then read internalConfig and
 * the single file in the session folder. The origin's extra paths are edited copies of the base
 * MPD, each one covering a single inheritance, timeline, byte-range or failure case. tearDown
 * stops every manager that parse created and then shuts the origin down.
 */
package braneria.manifest

import com.briridor.braneria.BraneRiaManager
import com.briridor.common.manifeststream.ParsingStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Origin
import testsupport.Recorder
import testsupport.behindGate
import testsupport.sessionFolder

/** Parse and rewrite a DASH MPD. */
@RunWith(RobolectricTestRunner::class)
class DashParsingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = Recorder()
    private val managers = mutableListOf<BraneRiaManager>()
    /**
     * The extra paths work as follows. cut.mpd cuts the text at the first </Period>, so the XML is
     * left unclosed. mime.mpd turns video/mp4 into text/vtt. base.mpd gives each video
     * Representation a BaseURL and a SegmentBase instead of a template. inherit.mpd puts timescale
     * 1000 on the adaptation set's template, while each Representation's own template has duration
     * 4000 and no timescale, giving 4000/1000 = 4 s. open.mpd sets r=-1. range.mpd turns the audio
     * media into ranges of a_all.mp4, so a_3.m4s becomes mediaRange 3000-3999.
     */
    private val origin = Origin.dash(
        "/dash/cut.mpd" to Origin.mpd(Origin.TEMPLATE).substringBefore("</Period>"),
        "/dash/mime.mpd" to Origin.mpd(Origin.TEMPLATE).replace("video/mp4", "text/vtt"),
        "/dash/base.mpd" to Origin.mpd("").replace(Regex("<Representation id=\"(v\\d)\"([^/]*)/>"),
            "<Representation id=\"$1\"$2><BaseURL>$1.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>"),
        "/dash/inherit.mpd" to Origin.mpd("<SegmentTemplate timescale=\"1000\">\n      </SegmentTemplate>").replace(Regex("<Representation id=\"(v\\d)\"([^/]*)/>")) {
            "<Representation id=\"${it.groupValues[1]}\"${it.groupValues[2]}>${Origin.TEMPLATE.replace(" duration=\"4\" timescale=\"1\"", " duration=\"4000\"")}</Representation>"
        },
        "/dash/open.mpd" to Origin.mpd(Origin.TIMELINE.replace("r=\"5\"", "r=\"-1\"")),
        "/dash/range.mpd" to Origin.mpd(Origin.TEMPLATE).replace("<SegmentList", "<BaseURL>a_all.mp4</BaseURL><SegmentList")
            .replace("<Initialization sourceURL=\"a_init.mp4\"/>", "<Initialization range=\"0-999\"/>")
            .replace(Regex("media=\"a_(\\d)\\.m4s\"")) { "mediaRange=\"${it.groupValues[1]}000-${it.groupValues[1]}999\"" })

    @After
    fun tearDown() {
        // Each manager that parse recorded is stopped through the observer before the server is
        // shut down.
        managers.forEach { observer.stop(it) }
        origin.close()
    }

    /** Parses [path] and waits until both statuses have left InProcess. */
    private fun parse(path: String): BraneRiaManager {
        // Cleared before each parse because tests loop over several paths with one Recorder, and
        // event assertions must see only the current manager's reports.
        observer.events.clear()
        val m = behindGate(context, origin.url(path), observer).also { managers += it }
        // Both statuses are checked because manifest parsing and stream parsing settle separately.
        // Failure also ends the wait, so callers must assert which outcome they got.
        observer.await(what = "parsing") {
            m.parsingManager.manifestStatus.value != ParsingStatus.InProcess &&
                m.parsingManager.streamsStatus.value != ParsingStatus.InProcess
        }
        return m
    }

    @Test
    fun parsesAndRewritesNumberAndTimelineTemplates() {
        // Both files describe six 4 s segments, one by a fixed duration and one by a timeline, so
        // every assertion below holds for both.
        for (path in listOf("/dash/manifest.mpd", "/dash/timeline.mpd")) {
            val m = parse(path)
            val c = m.internalConfig
            assertEquals(ParsingStatus.Success, m.parsingManager.manifestStatus.value)
            assertEquals(ParsingStatus.Success, m.parsingManager.streamsStatus.value)
            assertTrue(observer.events.toString(), "parsingSuccess" in observer.events)
            assertFalse(c.isHls)
            // PT24S is 24 s, held here in milliseconds.
            assertEquals(24000L, c.mpdDuration)

            // The session folder holds exactly one file, the rewritten MPD. The &amp; entity is
            // unescaped so that query strings can be matched as written.
            val mpd = sessionFolder(context, m).listFiles()!!.single().readText().replace("&amp;", "&")
            assertTrue(mpd, "mediaPresentationDuration=\"PT24S\"" in mpd && "<AdaptationSet mimeType=\"video/mp4\" segmentAlignment=\"true\">" in mpd)
            // The template keeps $RepresentationID$ and $Number$ for the player to fill in, while
            // the media and initialization names become segment and initsegment requests with
            // query parameters. isv appears on these video URLs but not on the audio ones below.
            assertTrue(mpd, "media=\"segment?sa=1&sid=\$RepresentationID\$&isv&idx=\$Number\$\" " +
                "initialization=\"initsegment?sa=1&sid=0&misid=\$RepresentationID\$&isv&idx=1\"" in mpd)
            assertTrue(mpd, "startNumber=\"1\"" in mpd)
            val videos = c.videoStreams.sortedBy { it.bitrate }
            assertEquals(listOf(1000000L, 2500000L), videos.map { it.bitrate })
            // Each Representation gets its own uuid, and that uuid replaces its id in the
            // rewritten MPD, as checked just below.
            assertEquals(2, videos.map { it.uuid }.toSet().size)
            for ((id, v) in listOf("v1", "v2").zip(videos)) {
                assertSame(v, c.findItemForUuid(v.uuid))
                assertTrue(mpd, "<Representation id=\"${v.uuid}\" bandwidth=\"${v.bitrate}\"" in mpd)
                // Segment URLs are resolved against the MPD's location. For v1 they run from
                // v_v1_1.m4s to v_v1_6.m4s.
                assertEquals((1..6).map { origin.url("/dash/v_${id}_$it.m4s") }, v.segments.map { it.segmentUrl })
                // Key 1 of subItems holds the initialization segment.
                assertEquals(origin.url("/dash/v_${id}_init.mp4"), v.subItems[1]!!.segmentUrl)
            }
            val audio = c.audioStreams.single() as StreamItem
            assertEquals((1..6).map { origin.url("/dash/a_$it.m4s") }, audio.segments.map { it.segmentUrl })
            assertEquals(origin.url("/dash/a_init.mp4"), audio.subItems[1]!!.segmentUrl)
            assertTrue(mpd, "<Representation id=\"${audio.uuid}\"" in mpd)
            // SegmentList entries keep their relative file name and gain sid and idx. The init
            // entry also carries misid, and sid and misid are both the audio uuid.
            assertTrue(mpd, "<Initialization sourceURL=\"a_init.mp4?sa=1&sid=${audio.uuid}&idx=1&misid=${audio.uuid}\"" in mpd)
            assertTrue(mpd, "<SegmentURL media=\"a_6.m4s?sa=1&sid=${audio.uuid}&idx=6\"" in mpd)
        }
    }

    @Test
    fun templateAttributesOpenTimelineAndInitializationRange() {
        // A timescale from the adaptation set's template, and a timeline whose last S repeats to
        // the end of the period.
        for (path in listOf("/dash/inherit.mpd", "/dash/open.mpd")) {
            // inherit.mpd gives 24 s / (4000/1000 s) = 6 segments. In open.mpd, r=-1 repeats the 4
            // s entry to the end of the 24 s period, which also gives 6.
            val m = parse(path)
            assertEquals(path, ParsingStatus.Success, m.parsingManager.streamsStatus.value)
            assertEquals(path, listOf(6, 6), m.internalConfig.videoStreams.map { it.segments.size })
        }
        // The rewritten sourceURL serves the range alone, so the range is not applied again.
        val m = parse("/dash/range.mpd")
        val audio = m.internalConfig.audioStreams.single() as StreamItem
        val init = audio.subItems[1]!!
        // The range 0-999 becomes start 0 and length 999 - 0 + 1 = 1000 on a_all.mp4.
        assertEquals(Triple(origin.url("/dash/a_all.mp4"), 0, 1000), Triple(init.segmentUrl, init.byteRangeStart, init.byteRangeLength))
        val mpd = sessionFolder(context, m).listFiles()!!.single().readText().replace("&amp;", "&")
        // The written element ends right after sourceURL, with no range attribute.
        assertTrue(mpd, "<Initialization sourceURL=\"a_all.mp4?sa=1&sid=${audio.uuid}&idx=1&misid=${audio.uuid}\" />" in mpd)
    }

    @Test
    fun malformedUnknownMimeTypeAndSegmentBaseFail() {
        // Both files fail at the manifest stage. cut.mpd is not well-formed XML, and mime.mpd has
        // a video set whose mime type is not handled.
        for (path in listOf("/dash/cut.mpd", "/dash/mime.mpd")) {
            val m = parse(path)
            assertEquals(path, ParsingStatus.Failure, m.parsingManager.manifestStatus.value)
            // The failure report is awaited separately from the status, which parse has already
            // seen settle.
            observer.await(what = "report for $path") { observer.events.any { it.startsWith("parsingFail ManifestParsingFailureError") } }
        }
        // base.mpd passes the manifest stage, but its streams fail, and the reason can be read
        // from subManifestError.
        val m = parse("/dash/base.mpd")
        assertEquals(ParsingStatus.Failure, m.parsingManager.streamsStatus.value)
        assertEquals("SegmentBase manifests are not supported", m.parsingManager.subManifestError.value)
    }
}
