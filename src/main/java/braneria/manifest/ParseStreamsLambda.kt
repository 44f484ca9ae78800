/*
 * Parses a bitrate manifest and collects the stream items it emits. The collector runs in a
 * coroutine launched before the rewrite starts, and both run in the caller's scope. On success it
 * records status and duration, notifies the observer, waits for collection to end, then normalizes
 * duplicate DASH playlists and computes the manifest hash. On failure it records status and
 * reports an error without those final steps.
 */
package braneria.manifest

import app.manifest.bitrate.ManifestParser
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okio.BufferedSource

class ParseStreamsLambda(
    private val source: BufferedSource,
    private val config: MainManifest,
    private val braneRiaManager: ManifestParsingManager
) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        val manifestRewriter = ManifestParser(source, config)
        val streamProcessorContinuation =
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { manifestRewriter.results.collect(StreamItemCollector(braneRiaManager, this)) }
        val service = coroutineScope.async { manifestRewriter.rewriteManifest() }

        // Suspends until rewriteManifest finishes; only its success flag and error message are
        // used.
        val response = service.await()

        if (response.success) {
            braneRiaManager.manifestStatus.value = ParsingStatus.Success
            braneRiaManager.config.mpdDuration = manifestRewriter.mpdDuration
            // Exceptions from the observer are logged and swallowed, so the join, normalization
            // and hashing below still run.
            try {
                braneRiaManager.config.braneRiaObserver.reportParsingSuccess()
            } catch (ex: Exception) {
                Logger.Forest.w("Exception caught from client code on report parsing success: " + ex.message)
            }
        } else {
            braneRiaManager.manifestStatus.value = ParsingStatus.Failure
            // Frame 0 of a fresh Throwable is this invoke call, and it is reported as the error
            // location.
            val element = Throwable().stackTrace[0]
            braneRiaManager.reportError(
                element,
                BraneRiaErrorCategory.BraneRiaErrorCode.MANIFEST_PARSING_FAILURE,
                response.errorMessage
            )
            // Returns without joining the collector, so normalization and hashing do not happen on
            // failure.
            return
        }

        // Waits until every emitted item has been handled, so normalization and hashing see all
        // streams the collector registered.
        streamProcessorContinuation.join()
        braneRiaManager.config.normalizeDuplicateDASHPlaylistsForBitrate()
        braneRiaManager.calculateManifestHash()
    }
}
