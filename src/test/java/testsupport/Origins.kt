package testsupport

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * A local origin on loopback: serves fixed text bodies and generated segment bytes, answers byte
 * ranges, counts requests per path, and can be told to fail a path.
 */
class Origin(private val texts: Map<String, String>) : Dispatcher() {
    val server = MockWebServer()
    /**
     * Per-path request counts. count returns 0 for a path never requested.
     */
    val counts = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Paths in arrival order, with repeats kept.
     */
    val log = CopyOnWriteArrayList<String>()
    /**
     * Paths answered with 500, checked before any body lookup.
     */
    val failing = ConcurrentHashMap.newKeySet<String>()
    /** Paths whose body is sent at 100 KB/s. */
    val slow = ConcurrentHashMap.newKeySet<String>()

    init {
        server.dispatcher = this
        // Port 0 lets the system pick a free port, which url reads back.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    fun url(path: String) = server.url(path).toString()
    fun count(path: String) = counts[path]?.get() ?: 0

    override fun dispatch(request: RecordedRequest): MockResponse {
        // encodedPath excludes the query, so requests that differ only in query string count under
        // one path.
        val path = request.requestUrl!!.encodedPath
        counts.getOrPut(path) { AtomicInteger() }.incrementAndGet()
        log.add(path)
        if (path in failing) return MockResponse().setResponseCode(500)
        // A fixed text takes precedence over generated bytes, even for a media extension.
        texts[path]?.let { return MockResponse().setBody(it) }
        // Only these four extensions get generated bytes.
        if (!path.endsWith(".ts") && !path.endsWith(".m4s") && !path.endsWith(".mp4") && !path.endsWith(".aac"))
            return MockResponse().setResponseCode(404)
        val bytes = segmentBytes(path)
        // bytes=from-to is split on the dash. An empty end or an end past the body is clamped to
        // the last byte, so bytes=1000- on a 25,000-byte body returns bytes 1000 to 24999, which
        // is 24,000 bytes.
        val range = request.getHeader("Range")?.removePrefix("bytes=")?.split("-")
        if (range != null) {
            val from = range[0].toInt()
            val to = if (range[1].isEmpty()) bytes.size - 1 else minOf(range[1].toInt(), bytes.size - 1)
            return MockResponse().setResponseCode(206)
                .setBody(Buffer().write(bytes, from, to - from + 1))
        }
        // throttleBody sends 10,000 bytes per 100 ms, which is the 100 KB/s noted on slow. Range
        // responses return earlier and are never throttled.
        return MockResponse().setBody(Buffer().write(bytes)).apply { if (path in slow) throttleBody(10_000, 100, TimeUnit.MILLISECONDS) }
    }

    fun close() = server.shutdown()

    companion object {
        /** The bytes the origin serves for a segment path: 20 to 40 KB, different for each path. */
        fun segmentBytes(path: String): ByteArray {
            // floorMod keeps the size between 20,000 and 39,999 bytes even for a negative hash.
            // Each byte is computed from the seed and the index, so repeated requests for one path
            // get identical bytes.
            val seed = path.hashCode()
            return ByteArray(20_000 + Math.floorMod(seed, 20_000)) { (seed * 31 + it * 7).toByte() }
        }

        // Writes count segments of 4 s each. Odd entries carry the ABSOLUTE prefix, which is
        // replaced later, and even entries are relative. With byteRange, the first entry becomes
        // 5000 bytes at offset 1000 of prefix_all.aac. With map, an EXT-X-MAP line names
        // prefix_init.mp4.
        fun mediaPlaylist(prefix: String, map: Boolean = false, byteRange: Boolean = false, count: Int = 12) = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n")
            if (map) append("#EXT-X-MAP:URI=\"${prefix}_init.mp4\"\n")
            for (i in 1..count) {
                append("#EXTINF:4.0,\n")
                if (byteRange && i == 1) append("#EXT-X-BYTERANGE:5000@1000\n${prefix}_all.aac\n")
                else if (i % 2 == 0) append("${prefix}_$i.ts\n")
                else append("ABSOLUTE/v/${prefix}_$i.ts\n")
            }
            append("#EXT-X-ENDLIST\n")
        }

        // Three variants in ascending bandwidth, each tied to the aud and subs groups, followed by
        // one I-frame stream.
        const val MASTER = "#EXTM3U\n#EXT-X-VERSION:6\n" +
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"a/audio.m3u8\"\n" +
            "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"s/subs.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401e,mp4a.40.2\",RESOLUTION=640x360,AUDIO=\"aud\",SUBTITLES=\"subs\"\nv/low.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=1600000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=960x540,AUDIO=\"aud\",SUBTITLES=\"subs\"\nv/mid.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=3200000,CODECS=\"avc1.640028,mp4a.40.2\",RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"subs\"\nv/high.m3u8\n" +
            "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=200000,CODECS=\"avc1.4d401e\",URI=\"v/iframe.m3u8\"\n"

        /** The HLS origin: a master with three variants, audio and subtitles. */
        fun hls(vararg extra: Pair<String, String>): Origin {
            // Extra entries are applied after the defaults, so they can replace a playlist, for
            // example a high playlist with 10 segments.
            val texts = mutableMapOf("/hls/master.m3u8" to MASTER)
            texts["/hls/v/low.m3u8"] = mediaPlaylist("low")
            texts["/hls/v/mid.m3u8"] = mediaPlaylist("mid", map = true)
            texts["/hls/v/high.m3u8"] = mediaPlaylist("high")
            texts["/hls/a/audio.m3u8"] = mediaPlaylist("aud", byteRange = true)
            texts["/hls/s/subs.m3u8"] = mediaPlaylist("sub")
            texts.putAll(extra)
            return absolute(texts)
        }

        /** The absolute segment URLs name the origin itself, so they are filled in once it listens. */
        private fun absolute(texts: MutableMap<String, String>): Origin {
            val origin = Origin(texts)
            val base = origin.url("/hls")
            // The entries are copied with toList because the map is written while iterating.
            // Origin keeps this same map, so the edits change what it serves; for example,
            // ABSOLUTE/v/low_1.ts becomes this server's /hls/v/low_1.ts.
            for ((k, v) in texts.entries.toList()) texts[k] = v.replace("ABSOLUTE", base)
            return origin
        }

        /** An origin whose master is itself a media playlist. */
        fun inline(): Origin = absolute(mutableMapOf("/hls/master.m3u8" to
            mediaPlaylist("solo").replace("#EXT-X-TARGETDURATION", "#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION")))

        // video is placed inside the video adaptation set ahead of both Representations, so a
        // template there applies to v1 and v2. The audio always uses a SegmentList with a_init.mp4
        // and six 4 s entries, a_1.m4s to a_6.m4s.
        fun mpd(video: String) = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT24S" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
  <Period id="p0" start="PT0S">
    <AdaptationSet mimeType="video/mp4" segmentAlignment="true">
      $video
      <Representation id="v1" bandwidth="1000000" codecs="avc1.4d401f" width="960" height="540"/>
      <Representation id="v2" bandwidth="2500000" codecs="avc1.640028" width="1280" height="720"/>
    </AdaptationSet>
    <AdaptationSet mimeType="audio/mp4" lang="en">
      <Representation id="a1" bandwidth="128000" codecs="mp4a.40.2">
        <SegmentList timescale="1" duration="4">
          <Initialization sourceURL="a_init.mp4"/>
${(1..6).joinToString("\n") { "          <SegmentURL media=\"a_$it.m4s\"/>" }}
        </SegmentList>
      </Representation>
    </AdaptationSet>
  </Period>
</MPD>
"""

        // A duration of 4 at timescale 1 is 4 s per segment, numbered from 1, so the 24 s
        // presentation holds 6 segments.
        const val TEMPLATE = "<SegmentTemplate media=\"v_\$RepresentationID\$_\$Number\$.m4s\" initialization=\"v_\$RepresentationID\$_init.mp4\" duration=\"4\" timescale=\"1\" startNumber=\"1\"/>"
        // One S entry of d=4000 at timescale 1000 with r=5 repeats gives 6 segments of 4 s,
        // starting at t=0, 4000, and so on up to 20000.
        const val TIMELINE = "<SegmentTemplate media=\"v_\$RepresentationID\$_\$Number\$.m4s\" initialization=\"v_\$RepresentationID\$_init.mp4\" timescale=\"1000\" startNumber=\"1\"><SegmentTimeline><S t=\"0\" d=\"4000\" r=\"5\"/></SegmentTimeline></SegmentTemplate>"

        // In map plus extra, later pairs win, so an extra path can replace either default MPD.
        fun dash(vararg extra: Pair<String, String>) =
            Origin(mapOf("/dash/manifest.mpd" to mpd(TEMPLATE), "/dash/timeline.mpd" to mpd(TIMELINE)) + extra)
    }
}
