/*
 * Runs one read-ahead pass for a candidate segment. It checks the job and the parent stream, asks
 * the manager for a batch of following segments, and downloads each one in order through
 * findOrDownloadStream. State is shared through the CacheProcessingControl (startingIndex,
 * currentIndex, cancel) and through each entry's parent field, which marks the entry as already
 * processed. A suspected network failure ends the pass and queues the original candidate under the
 * queue mutex. After a full pass, a non-empty next batch sends the candidate back to
 * processCandidate.
 */
package app.cache.readahead

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger.Forest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import braneria.manifest.SegmentItem
import braneria.manifest.StreamItem
import braneria.manifest.VideoStream
import java.util.concurrent.TimeUnit
import kotlin.math.min

internal class ReadAheadProcessingCoroutine(private val controller: StreamCacheManager, private val job: CacheProcessingControl, private val candidate: SegmentItem) {

    suspend fun CoroutineScope.run() {
        if (!coroutineContext.isActive) {
            Forest.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
            return
        }
        if (controller.config.networkUnacceptable) {
            Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Network unacceptable.")
            return
        }
        val directionForward = if (candidate.segmentIndex >= job.startingIndex) {
            true
        } else if (candidate.segmentIndex < job.startingIndex) {
            false
        } else {
            null
        }
        // The starting index moves to this candidate before any early exit, so the next pass
        // compares against it even if this one stops.
        job.startingIndex = candidate.segmentIndex
        val firstIndex = job.startingIndex
        val lookaheadIndex = firstIndex + 1
        if (!coroutineContext.isActive) {
            Forest.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
            return
        }
        if (directionForward == null) {
            return
        }
        // The check uses the index after the candidate. With minimumStartingIndex 5, a non-CC
        // candidate at 4 gives 5 and proceeds, while one at 3 gives 4 and stops.
        if (lookaheadIndex < controller.config.minimumStartingIndex && candidate.manifestType != ManifestType.ManifestTypeCC) {
            Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Have not seen enough segments yet.")
            return
        }
        val parentStreamItem = controller.config.findItemForUuid(candidate.parentStreamKey) as? StreamItem
        if (parentStreamItem == null) {
            Forest.e("CacheProcessingControl: Job for ${job.name} finishing. Parent stream not found for segment ${candidate}.")
            return
        }
        if (parentStreamItem.entries.size == 0) {
            Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Parent stream segment count is 0.")
            return
        }
        if (!parentStreamItem.isContinuing) {
            Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Parent stream lookahead processing is complete.")
            return
        }
        // A negative startOffset is treated as unset; the first pass that reaches this point
        // stamps it with the current wall-clock time.
        if (parentStreamItem.startOffset < 0) {
            parentStreamItem.startOffset = System.currentTimeMillis()
        }

        // The batch size is the lookahead count capped by the remaining download allowance. For
        // example, a count of 10 with a maximum of 30 and 25 already downloaded gives 5.
        val downloadCount = min(controller.config.lookAheadSegmentCount, controller.config.lookAheadMaximumVideoSegmentDownloadCount - controller.config.lookAheadSegmentDownloadCount)
        // The request starts two past the candidate, skipping the candidate and the segment right
        // after it: the candidate's index is one-based, the start a zero-based position.
        val (segmentList, cachedCount) = controller.handleStreamItemOnDispatcher(parentStreamItem, firstIndex + 1, downloadCount)
        if (parentStreamItem.startOffset < 0) {
            parentStreamItem.startOffset = System.currentTimeMillis()
        }
        val segmentListSize = segmentList.size

        // An empty batch with the stream still continuing just records the cached count and
        // exits; the job is cancelled only if recording the count ends continuation, or
        // continuation had already ended.
        if (segmentListSize == 0) {
            if (parentStreamItem.isContinuing) {
                parentStreamItem.processLookAhead(controller.config, cachedCount)
                if (parentStreamItem.isContinuing) {
                    Forest.v("CacheProcessingControl: Job for ${job.name} finishing. No eligible candidates found.")
                    return
                }
            }
            job.cancel(CancelReason.PROCESSING_COMPLETE)
            Forest.v("CacheProcessingControl: Job for ${job.name} cancelled. Reading-ahead processing completed previously for parent: ${parentStreamItem}")
            return
        }
        Forest.v("CacheProcessingControl: Job for ${job.name} processing ${segmentListSize} (${segmentList.first().index} - ${segmentList.last().index}) items for parent: ${parentStreamItem}")
        // networkFailure sets the suspected network error apart from every other early exit. Only
        // this case reaches the retry queueing after the loop; the others return directly.
        var networkFailure = false
        var processedCount = 0
        var candidate: SegmentItem? = null

        for (segmentInfoBase in segmentList) {
                if (!coroutineContext.isActive) {
                    Forest.v("CacheProcessingControl: Job for ${job.name} is no longer active.")
                    return
                }
                if (controller.config.networkUnacceptable) {
                    Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Network unacceptable.")
                    return
                }
            // An entry with a parent was already turned into a SegmentItem by an earlier pass, so
            // it is skipped without a download and is not counted as processed.
            if (segmentInfoBase.parent != null) {
                continue
            }
            if (controller.isShutdown) {
                Forest.v("CacheProcessingControl: Job for ${job.name} finishing. Shutting down.")
                return
            }
            // Each new SegmentItem takes the original candidate's manifest type, the parent stream
            // and the current session id.
            candidate = SegmentItem(segmentInfoBase, this@ReadAheadProcessingCoroutine.candidate.manifestType, parentStreamItem, controller.sessionId)
            val parsed = controller.findOrDownloadStream(candidate, false)
            if (parsed) {
                if (candidate!!.isVideo) {
                    Forest.v( "lookahead processed ${candidate!!.localPath}")
                }
                if (segmentInfoBase.parent == null) {
                    // Linking the entry to its SegmentItem marks it done, so later passes skip it.
                    segmentInfoBase.parent = candidate
                }
                // currentIndex is updated only while the coroutine is active, so a cancelled job
                // keeps the last index it recorded.
                if (coroutineContext.isActive) {
                    job.currentIndex = candidate!!.segmentIndex
                }
                processedCount ++
                if (controller.config.continueReadAheadProcessing(controller.cacheQueue, candidate!!)) continue
                Forest.v("CacheProcessingControl: Job for ${job.name} finished. Read-ahead processing is not continuing.")
                return
            } else if (!coroutineContext.isActive) {
                Forest.e("findStreamItem failed on item: ${candidate}. Coroutine is not active")
                return
            } else if (candidate!!.isPassThrough) {
                Forest.e("findStreamItem failed on item: ${candidate}. Insufficient disk space. No other cache segment candidates will be processed.")
                return
            } else {
                networkFailure = true
                Forest.e("findStreamItem failed on item: ${candidate}. Network issue suspected. No other cache segment candidates will be processed.")
                break
            }
        }
        if (networkFailure) {
            // Record the network failure once and queue the original candidate for a later retry.
            controller.queueMutex.withLock {
                // Under the queue mutex, every failing job queues its candidate; the first one
                // marks the network unavailable.
                controller.markNetworkUnavailable()
                // The contains check stops the same candidate from being queued twice when it
                // fails on more than one pass.
                if (!controller.queuedRequests.contains(this@ReadAheadProcessingCoroutine.candidate)) {
                    controller.queuedRequests.add(this@ReadAheadProcessingCoroutine.candidate)
                }
            }
            if (controller.config.braneRiaLoggingEnabled) {
                Forest.v("Reading-ahead processing encountered network error on stream: ${parentStreamItem}")
            }
        } else {
            val newDownloadCount = min(controller.config.lookAheadSegmentCount, controller.config.lookAheadMaximumVideoSegmentDownloadCount - controller.config.lookAheadSegmentDownloadCount)
            // The next batch starts at the last entry's index. A non-empty result resubmits the
            // original candidate to processCandidate for another pass, rather than looping here.
            val (nextSegmentList, nextCachedCount) = controller.handleStreamItemOnDispatcher(parentStreamItem, segmentList.last().index, newDownloadCount)
            if (nextSegmentList.size > 0) {
                controller.processCandidate(this@ReadAheadProcessingCoroutine.candidate)
            } else if (parentStreamItem.isContinuing) {
                // When no further batch comes back, the cached count is recorded on the stream, as
                // in the empty-batch case above.
                parentStreamItem.processLookAhead(controller.config, nextCachedCount)
            }
            // Completion is logged only once the stream reports every download done, and
            // bitrateProgress is called only for VideoStream parents.
            if (parentStreamItem.isDownloadComplete()) {
                if (controller.config.braneRiaLoggingEnabled) {
                    // Elapsed seconds are measured from the manager's startTime, not from the
                    // stream's startOffset.
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - controller.startTime)
                    Forest.v("Reading-ahead processing completed fully in (${seconds}) seconds for stream: ${parentStreamItem}")
                }
                if (parentStreamItem is VideoStream) {
                    controller.config.bitrateProgress(parentStreamItem)
                }
            } else if (controller.config.braneRiaLoggingEnabled) {
                // processedCount includes only successful downloads, so skipped entries lower the
                // ratio. For example, it shows 3/5 when two entries already had parents.
                Forest.v("Reading-ahead processing completed partially, (${processedCount}/${segmentListSize}) segments for stream: ${parentStreamItem}")
            }
        }
    }
}
