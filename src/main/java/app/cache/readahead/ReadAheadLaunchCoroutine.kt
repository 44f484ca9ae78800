/*
 * Decides whether a read-ahead job may start for one candidate segment, and launches it if so. It
 * returns early, logging the reason, when the manager is shut down, the network is unacceptable,
 * the lookahead count is not positive, read-ahead should not continue, the parent stream is not
 * continuing, or a non-CC segment is below the minimum starting index. A job starts only when the
 * parent stream is found and every check passes.
 */
package app.cache.readahead

import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.utility.Logger.Forest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import braneria.manifest.SegmentItem
import braneria.manifest.StreamItem

internal class ReadAheadLaunchCoroutine(private val controller: StreamCacheManager, private val job: CacheProcessingControl, private val candidate: SegmentItem) {

    suspend fun CoroutineScope.run() {
        if (controller.isShutdown) {
            Forest.v("CacheProcessingControl: Job for ${job.name} not launched. Shutting down.")
            return
        }
        if (controller.config.networkUnacceptable) {
            Forest.v("CacheProcessingControl: Job for ${job.name} not launched. Network unacceptable.")
            return
        }
        if (controller.config.lookAheadSegmentCount <= 0){

                Forest.v("CacheProcessingControl: Job for ${job.name} not launched. Lookahead segment count is <= 0.")
            return
        }
        if (!controller.config.continueReadAheadProcessing(controller.cacheQueue)) {
            Forest.v("CacheProcessingControl: Job for ${job.name} not launched. Read-ahead processing is not continuing.")
            return
        }
        // If the parent is missing or is not a StreamItem, the cast yields null, and the method
        // ends without launching or logging.
        val parentStream = controller.config.findItemForUuid(candidate.parentStreamKey) as? StreamItem
        if (parentStream != null) {
            if (!parentStream.isContinuing) {
                Forest.v("CacheProcessingControl: Job for ${job.name} not launched. Parent stream processing status is ${parentStream.processingStatus}.")
                return
            }
            // Index zero skips the minimum-index check. For example, with minimumStartingIndex 3,
            // index 0 launches and index 2 does not. CC manifests are exempt at any index.
            if (candidate.segmentIndex > 0) {
                if (candidate.segmentIndex < controller.config.minimumStartingIndex && candidate.manifestType != ManifestType.ManifestTypeCC){
                    Forest.v("CacheProcessingControl: Job for ${job.name} not launched. Have not seen enough segments yet.")
                    return
                }
            }
            if (!controller.config.continueReadAheadProcessing(controller.cacheQueue)) {
                Forest.v("CacheProcessingControl: Job for ${job.name} not launched. Read-ahead processing is not continuing.")
                return
            }

            // A fresh scope built only from the dispatcher has its own Job, so cancelling the
            // caller does not cancel this launch; job.job keeps the handle.
            val newJob = CoroutineScope(controller.readAheadDispatcher).launch {
                with(JobLaunchCoroutine(controller, job, candidate)) { run() }
            }
            job.job = newJob
        }
    }
}
