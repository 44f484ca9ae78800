/*
 * Resolves a player request URL to the stream item or substitute video segment that should answer
 * it, suspending until parsing has progressed far enough. The master-manifest status is awaited
 * first, and errors are reported if it never succeeds. The URL is then parsed, and a uuid match
 * returns the main item at once. Otherwise the sub-manifest status is awaited, the item looked up,
 * possibly swapped for a cached backup segment or a parent stream, prepared if needed, and
 * resolved to a segment when an index is present; null means the request cannot be served.
 */
package braneria.manifest

import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory.BraneRiaErrorCode
import com.briridor.common.manifeststream.ParsingStatus
import com.briridor.common.utility.Logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class SelectStreamLambda(private val manager : ManifestParsingManager, private val manifestUrl : String) {
    suspend operator fun invoke() : BaseStreamItem? {

        // The configured limit is read as whole seconds, and the wait is skipped when parsing has
        // already succeeded.
        var wait = manager.config.maximumParsingWaitForCompletion.toDuration(DurationUnit.SECONDS)
        if (manager.manifestStatus.value != ParsingStatus.Success) {
            manager.awaitStatus(manager.manifestStatus, wait)
        }

        if (manager.manifestStatus.value != ParsingStatus.Success) {
            Logger.i("Network bandwidth does not support BraneRia for manifest URL: ${manifestUrl}")
            // The networkUnacceptable flag makes NETWORK_ERROR go out once, until a later success
            // clears the flag again.
            if (!manager.config.networkUnacceptable) {
                manager.reportError(
                    Throwable().stackTrace[0],
                    BraneRiaErrorCode.NETWORK_ERROR, ""
                )
                manager.config.networkUnacceptable = true
            }
            // A fixed two-second wait gives parsing one more chance before the request is given up
            // as a playback failure.
            manager.awaitStatus(manager.manifestStatus, 2.toDuration(DurationUnit.SECONDS))
            if (manager.manifestStatus.value != ParsingStatus.Success) {
                Logger.i("Network bandwidth does not support streaming for manifest URL: ${manifestUrl}")
                manager.reportError(
                    Throwable().stackTrace[0],
                    BraneRiaErrorCode.PLAYBACK_FAILURE, "Playback failure due to network bandwidth"
                )
                return null
            }
        }

        // Reaching here means the master manifest parsed, so the flag is cleared and a later stall
        // will report NETWORK_ERROR again.
        manager.config.networkUnacceptable = false

        val subManifest: StreamItemParameters = manager.parseRequestUrl(manifestUrl)

        // A request whose uuid matches the main item is answered without waiting on sub-manifest
        // parsing.
        if (manager.mainItem.uuid == subManifest.uuid) {
            return manager.mainItem
        } else {
            if (manager.streamsStatus.value != ParsingStatus.Success) {
                wait = 60.toDuration(DurationUnit.SECONDS)
                manager.awaitStatus(manager.streamsStatus, wait)
            }

            // Failure is reported with the stored sub-manifest error text; any other unsuccessful
            // status after the 60-second wait counts as a timeout and also marks the network
            // unacceptable.
            if (manager.streamsStatus.value == ParsingStatus.Failure) {
                manager.reportError(
                    Throwable().stackTrace[0],
                    BraneRiaErrorCode.SUB_MANIFEST_PARSING_FAILURE, manager.subManifestError.value
                )
                return null
            } else if (manager.streamsStatus.value != ParsingStatus.Success) {
                manager.config.networkUnacceptable = true
                manager.reportError(
                    Throwable().stackTrace[0],
                    BraneRiaErrorCode.SUB_MANIFEST_PARSING_FAILURE, "Timed out waiting for sub-manifests to finish parsing"
                )
                return null
            }

            // An unknown uuid ends the request with null and reports no error.
            var item: BaseStreamItem? = manager.config.findItemForUuid(subManifest.uuid) ?: return null

            // check to see if we can upgrade (or downgrade if required) this segment from another segment
            // primary target is video renditions
            if (subManifest.index > 0 && subManifest.video && item is VideoStream) {
                val vItem = item
                // The request is recorded before the backup lookup, so it counts even when no
                // substitute is found.
                vItem.recordRequest(subManifest.index)


                    // Initialization-section requests skip substitution and fall through to normal
                    // item handling.
                    if (!subManifest.mediaInitializationSection) {
                        if (manager.canServeFromCache(
                                subManifest.index,
                                vItem.contentType,
                                vItem.bitrate
                            )
                        ) {
                            val segment: SegmentItem? = manager.findBackupSegment(
                                subManifest.index,
                                vItem.contentType,
                                vItem.bitrate
                            )

                            // found a satisfactory segment
                            if (segment != null) {
                                // Both branches only log, and the segment is returned either way;
                                // with a positive backup level, only lower-bitrate results are
                                // logged.
                                if (manager.config.playerBackupVideoLevel > 0) {
                                    if (segment.bitrate < item.bitrate) {
                                        Logger.d(
                                            "Bitrate backup. Requested: ${vItem.bitrate} " +
                                                    "Returning: ${segment.bitrate} " +
                                                    "SegmentUrl: ${segment.sourceUrl}"
                                        )
                                    }
                                } else {
                                    Logger.d(
                                        "Bitrate upgrade. Requested: ${vItem.bitrate} " +
                                                "Returning: ${segment.bitrate} " +
                                                "SegmentUrl: ${segment.sourceUrl}"
                                    )
                                }

                                // The request index is one past the position in segments, so index
                                // 3 reads segments[2]; its parent is set to the backup only when
                                // it has none, so an earlier link is kept.
                                val siblingSegment =
                                    vItem.segments[subManifest.index - 1]
                                if (siblingSegment.parent == null) {
                                    siblingSegment.parent = segment
                                }
                                // The backup is reported to the cache manager, and the sibling's
                                // parent timestamp is updated; the refresh is skipped while the
                                // manager shuts down.
                                manager.cacheManager.onSegmentRequest(segment)
                                siblingSegment.parent?.lastRequestTime = System.currentTimeMillis()
                                if (!manager.shuttingDown)
                                    manager.cacheManager.refreshSegment(segment)
                                return segment
                            }
                        }
                }
            }

            // We have a valid stream item (main, variant, init segment) in process of parsing
            // Check to see if we can serve from a sibling download
            if (!item!!.prepared) {
                // An unprepared video stream without its own download is replaced by its parent,
                // so a prepared sibling can serve the request.
                if (item is VideoStream) {
                    val vStream: VideoStream = item
                    if (!vStream.hasOwnDownload()) {
                        if (null != vStream.parent) {
                            val sibling = vStream.parent
                            if (sibling != null) {
                                item = sibling
                            }
                        }
                    }

                    if (item.prepared) {
                        if (manager.config.braneRiaLoggingEnabled) {
                            Logger.v("Found stream cache-hit for sibling video sub-manifest. Returning item ${item.sourceUrl}")
                        } else {
                            Logger.w("Logic error. Video sub-manifest should have been downloaded for url: ${manifestUrl}")
                        }
                    }
                }

                // Whichever item remains unprepared, the original or the parent, is handed to the
                // cache manager for processing.
                if (!item.prepared) {
                    manager.cacheManager.processStreamItem(item)
                }
            }

            if (item is StreamItem) {
                // A StreamItem with a positive index resolves to a segment, while index 0 returns
                // the stream item itself.
                return if (subManifest.index > 0) {
                    manager.resolveSegmentRequest(subManifest, item)
                } else item
            }
            // Items that are not StreamItem are returned unchanged.
            return item
        }
    }
}
