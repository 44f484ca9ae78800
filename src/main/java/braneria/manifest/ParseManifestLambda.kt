package braneria.manifest

import app.hls.playlist.HlsPlaylistParser
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.BraneRiaErrorCode
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okio.BufferedSource
import java.io.IOException

/**
 * This function encapsulates the manifest parsing operation. While the manifest is parsed, the
 * stream items emitted by the parser are collected and handed to the loader. Once parsing is done,
 * the parsing status is updated and reported, duplicate playlists are normalized and the manifest
 * hash is calculated. Failures are reported as parsing errors.
 */
internal class ParseManifestLambda(
    private val source: BufferedSource,
    private val resourceLoader: MainManifest,
    private val parser: ManifestParsingManager
) {

    @Throws(IOException::class)
    suspend fun run() {
        coroutineScope {
            try {
                val hlsPlaylistParser = HlsPlaylistParser(source, resourceLoader)
                // The collector is launched before parsing starts, so items are consumed as the
                // parser emits them.
                val mediaListenerJob = launch(start = CoroutineStart.UNDISPATCHED) {
                    hlsPlaylistParser.itemFlow.collect(
                        StreamItemCollector(parser, this)
                    )
                }

                val deferredResult = async {
                    hlsPlaylistParser.parseLines()
                }

                val result = deferredResult.await()
                if (!result.success) {
                    parser.manifestStatus.value = ParsingStatus.Failure
                    parser.reportError(
                        Throwable().stackTrace[0],
                        BraneRiaErrorCode.MANIFEST_PARSING_FAILURE,
                        result.errorMessage
                    )
                    // coroutineScope still waits for the collector job to finish before run
                    // returns.
                    return@coroutineScope
                }

                parser.manifestStatus.value = ParsingStatus.Success
                // Exceptions from the observer are caught, so client code cannot block
                // normalization and hashing.
                try {
                    parser.config.braneRiaObserver.reportParsingSuccess()
                } catch (e: java.lang.Exception) {
                    Logger.w("Exception caught from client code on report parsing success: ${e.message}")
                }

                // Joining ensures every emitted item has been collected before duplicates are
                // normalized and the hash is computed.
                mediaListenerJob.join()
                parser.config.normalizeDuplicateHLSPlaylistsForBitrate()
                parser.calculateManifestHash()
            } catch (e: IOException) {
                // An IOException is reported as a sub-manifest failure, with its message.
                parser.reportError(
                    Throwable().stackTrace[0],
                    BraneRiaErrorCode.SUB_MANIFEST_PARSING_FAILURE,
                    e.message.toString()
                )
            }
        }
    }
}
