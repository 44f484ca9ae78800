/*
 * Validates the extra sub-manifests named by the config before the next stage starts. For HLS,
 * each one not yet an HlsManifest is preloaded. Each is then checked for a segment count matching
 * the others and, for DASH, for a supported representation. Any failure stores a message in
 * subManifestError and throws ParseException. Once all pass, headroom is computed, status becomes
 * Success and LaunchLambda runs on the IO dispatcher, and its result is returned.
 */
package braneria.manifest

import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.manifeststream.ParsingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class SubManifestParseAction(val parser: ManifestParsingManager) {

    private var subManifests = listOf<VideoStream>()
    private var manifestIterator: Iterator<VideoStream>? = null
    private var currentManifest: VideoStream? = null
    private var segmentCount = 0

    private var startTime = 0L

    suspend fun run(scope: CoroutineScope): Any? {
        subManifests = parser.config.findAdditionalSubManifestsToParse()
        // Reset on each call so a rerun starts with a fresh count and timer.
        segmentCount = 0
        startTime = System.currentTimeMillis()
        val minLoadTime = 500L

        manifestIterator = subManifests.iterator()
        while (manifestIterator!!.hasNext()) {
            currentManifest = manifestIterator!!.next()
            // Checked after next(), so on cancellation the fetched manifest is skipped and nothing
            // after the loop runs.
            if (!scope.coroutineContext.isActive) {
                return null
            }

            // HLS streams not yet parsed as HlsManifest must be preloaded first; one failure
            // aborts the whole parse, with the message kept in subManifestError.
            if (parser.config.isHls && currentManifest !is HlsManifest) {
                if (!parser.preloadVideoStream(currentManifest!!)) {
                    parser.subManifestError.value =
                        "Sub-manifest could not be processed. Error finding ${currentManifest!!.sourceUrl}"
                    throw ParseException(parser.subManifestError.value)
                }
            }

            // The first non-empty manifest sets the reference count, because a count of 0 leaves
            // it unset. For counts 0, 5, 6, the 5 becomes the reference and the 6 throws.
            if (segmentCount == 0) {
                segmentCount = currentManifest!!.segments.size
            } else if (segmentCount != currentManifest!!.segments.size) {
                parser.subManifestError.value = "Sub-manifests contain different segment counts"
                throw ParseException(parser.subManifestError.value)
            }

            // DASH sub-manifests using SegmentBase are rejected
            if (!parser.config.isHls && currentManifest is BitrateSegmentList) {
                val t = currentManifest as BitrateSegmentList
                // An exact class match, so subclasses such as SegmentTemplateManifest pass and
                // only a plain DashRepresentation is rejected.
                if (t.representation.javaClass == DashRepresentation::class.java) {
                    parser.subManifestError.value = "SegmentBase manifests are not supported"
                    throw ParseException(parser.subManifestError.value)
                }
            }
        }

        // Reached only when every sub-manifest passed, and an empty list skips the loop and still
        // ends in Success.
        parser.calculateHeadroomFor(subManifests)
        val endTime = System.currentTimeMillis() - startTime
        val diff = endTime.coerceAtMost(minLoadTime)

        // Set before LaunchLambda runs, not after it finishes.
        parser.streamsStatus.value = ParsingStatus.Success

        return withContext(Dispatchers.IO) {
            LaunchLambda(this, parser).run()
        }
    }
}
