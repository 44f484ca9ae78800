package braneria.manifest

import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that bridges stream item emission to [BraneRiaProxy].
 *
 * Each [StreamItem] is forwarded to [BraneRiaProxy.registerStream]; a
 * [SegmentTemplateContinuation] cancels the collecting scope.
 */
class StreamItemCollector(
    private val processor: BraneRiaProxy,
    private val scope:     CoroutineScope
) : FlowCollector<StreamItem2> {

    override suspend fun emit(value: StreamItem2) {
        handleItem(value)
    }

    /** Handles one emitted stream item. */
    fun handleItem(item: StreamItem2) {
        // SegmentTemplateContinuation cancels the whole scope, ending collection of this flow and
        // any other work started in it; items of any other type are only logged.
        when (item) {
            is StreamItem -> processor.registerStream(item)
            is SegmentTemplateContinuation -> scope.cancel()
            else -> Logger.Forest.e("error with stream item ${item.label}")
        }
    }
}
