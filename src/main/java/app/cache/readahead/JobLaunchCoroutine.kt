/*
 * Runs on the read-ahead dispatcher and passes the candidate segment, with its processing control,
 * to the manager's queueSegmentOnDispatcher.
 */
package app.cache.readahead

import com.briridor.common.utility.Logger.Forest
import kotlinx.coroutines.CoroutineScope
import braneria.manifest.SegmentItem

internal class JobLaunchCoroutine(private val controller: StreamCacheManager, private val state: CacheProcessingControl, private val candidate: SegmentItem) {

    suspend fun CoroutineScope.run() {
        Forest.v("CacheProcessingControl: Launching job for ${state.name}")
        controller.queueSegmentOnDispatcher(candidate, state)
    }
}
