package app.cache.readahead

import com.briridor.common.utility.Logger
import kotlinx.coroutines.sync.withLock
import braneria.manifest.SegmentItem
import braneria.manifest.BaseStreamItem
import braneria.manifest.VideoStream

/**
 * Runs one read-ahead step for a segment item. While the network is unreachable the item is queued,
 * otherwise it is handed to the cache processing control of its stream.
 */
internal class ReadAheadJob(private val streamItem: BaseStreamItem,
                            private val processor: StreamCacheManager) {
    suspend fun run() {
        if (streamItem is SegmentItem) {
            // Key segments never trigger read-ahead.
            if (streamItem.isKeySegment) return
            // While the network is unreachable the request is queued so it can be processed once the network is back.
            if (!processor.isNetworkReady) {
                //if the network is not active then record that fact and queue any requests
                if (processor.config.braneRiaLoggingEnabled) Logger.v("Reading-ahead SKIPPED while network is unreachable")
                processor.queueMutex.withLock {
                    // Every item that arrives during the outage is queued; the first one marks the
                    // network unavailable.
                    processor.markNetworkUnavailable()
                    // Skips duplicates so an item is queued at most once.
                    if (!processor.queuedRequests.contains(streamItem)) {
                        processor.queuedRequests.add(streamItem)
                    }
                }
                return
            } else {
                // Queued requests are resumed before this item is processed.
                if (processor.isNetworkUnavailable) processor.processQueuedRequests()
            }

            val processingControlObject = processor.getCacheProcessingControl(streamItem)
            // A large index jump means the running job is reading from the wrong place, so jobs
            // are cancelled before a new one starts at the new index.
            if (processingControlObject.resetOnIndexGap(streamItem)) {
                // Cancel the previous job so we can start one at the right index
                processor.config.cancelCacheProcessingJobs(CancelReason.INDEX_GAP)
            }
            // Use the streamItem's segmentIndex to maintain the mapping to segmentIndex of the preferred bitrate stream.
            val streamItem = if (processor.config.getUsePreferredBitrate()) {
                var preferredIndexStream = if (processor.config.findItemForUuid(streamItem.parentStreamKey) is VideoStream) {
                    processor.config.segmentForPreferredBitrate(streamItem.segmentIndex)
                } else { null }
                // Falls back to the original item when there is no preferred segment or it belongs
                // to the same stream, so the identity check below is false in both cases.
                preferredIndexStream = preferredIndexStream?.takeIf { it.parentStreamKey != streamItem.parentStreamKey } ?: streamItem
                // If the segment item changed, make its parent video stream the preferred one.
                if (preferredIndexStream !== streamItem) {
                    (processor.config.findItemForUuid(preferredIndexStream.parentStreamKey) as? VideoStream)?.let {
                        processor.updatePreferredVideoStream(it)
                    }
                }
                preferredIndexStream
            } else streamItem

            // Nothing is dispatched while the network is unacceptable or read-ahead should stop
            // for this queue.
            if (!processor.config.networkUnacceptable && processor.config.continueReadAheadProcessing(processor.cacheQueue, streamItem)) {
                // job is already active so lets not run it again
                if (processingControlObject.job?.isActive == true) {
                    Logger.v("CacheProcessingControl: Job for ${processingControlObject.name} already running.")
                    return
                }

                processor.processCandidate(streamItem)
            }
        }
    }
}
