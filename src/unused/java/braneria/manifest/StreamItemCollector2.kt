/*
 * Collects ChunkReader items from a flow. ElementContext items are registered as streams with the
 * ManifestLoader, a SegmentTemplateContinuation cancels the whole given scope, and any other item
 * is logged as an error.
 */
package braneria.manifest

import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

class StreamItemCollector2(private val braneRia: ManifestLoader,
                           private val scope: CoroutineScope) : FlowCollector<ChunkReader> {

    override suspend fun emit(value: ChunkReader) {
        handleItem(value)
    }

    private fun handleItem(item: ChunkReader) {
        when (item) {
            is ElementContext -> braneRia.registerStream(item)
            is SegmentTemplateContinuation -> scope.cancel()
            else -> Logger.Forest.e("error with stream item ${item.label}")
        }
    }
}
