package com.briridor.braneria

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import braneria.manifest.SegmentItem
import braneria.manifest.BaseStreamItem

/**
 * Only SegmentItem is accepted; any other BaseStreamItem throws before a coroutine is launched.
 */
private fun BraneRiaManager.launchBitrateSend(scope: CoroutineScope, streamItem: BaseStreamItem): Job = if(streamItem is SegmentItem) {
    // Sends the segment on to bitrateChannel for processing
    scope.launch() { bitrateChannel.send(streamItem) }
}else {
    // Thrown synchronously to the caller, not inside the launched Job.
    throw IllegalArgumentException("A SegmentStreamItem is required.")
}
