package app.cache.readahead

import com.briridor.common.utility.Logger
import kotlinx.coroutines.Job
import braneria.manifest.SegmentItem

data class CacheProcessingControl(
    val name: String,
    var startingIndex: Int = 0,
    var currentIndex: Int = 0,
    // The highest segment index within the processing queue
    val highestRequestIndex: Int = 0,
    var job: Job? = null
) {
    /**
     * Cancel the job if it is active and log the reason
     */
    fun cancel(cancellationReason: CancelReason) {
        job?.let {
            if (it.isActive) {
                it.cancel()
                Logger.v("CacheProcessingControl: Cancelling $name - ${
                    when (cancellationReason) {
                        CancelReason.ACTIVE_REQUESTS -> "Active Requests"
                        CancelReason.NEW_BITRATE -> "New Bitrate"
                        CancelReason.INDEX_GAP -> "Index Gap"
                        CancelReason.PROCESSING_COMPLETE -> "Processing Complete"
                        CancelReason.SHUTTING_DOWN -> "Shutting Down"
                    }
                }")
            }
        }
    }

    /**
     * Restarts at the item's index when it lies more than 10 past the current index; returns whether it did.
     */
    fun resetOnIndexGap(streamItem: SegmentItem): Boolean {
        var resetOnIndexGap = false

        val streamItemIndex = streamItem.segmentIndex
        // Both indexes at zero means no processing has been recorded yet, so no reset happens.
        // With currentIndex 5, item 16 resets and item 15 does not.
        if ((startingIndex != 0 || currentIndex != 0) && streamItemIndex > (currentIndex + 10)) {
            startingIndex = streamItemIndex
            // currentIndex restarts at zero while startingIndex takes the new index.
            currentIndex = 0
            resetOnIndexGap = true
        }

        return resetOnIndexGap
    }
}
