package braneria.manifest

import com.briridor.common.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that bridges stream item emission to [ManifestParsingManager].
 *
 * Each [StreamItem] is forwarded to [ManifestParsingManager.registerStream]; a
 * [MainManifest] cancels the collecting scope.
 */
class StreamItemCollector(
    private val processor: ManifestParsingManager,
    private val scope:     CoroutineScope
) : FlowCollector<BaseStreamItem> {

    override suspend fun emit(value: BaseStreamItem) {
        handleItem(value)
    }

    /** Handles one emitted stream item. */
    fun handleItem(item: BaseStreamItem) {
        // MainManifest cancels the whole scope, ending collection of this flow and
        // any other work started in it; items of any other type are only logged.
        when (item) {
            is StreamItem -> processor.registerStream(item)
            is MainManifest -> scope.cancel()
            else -> Logger.Forest.e("error with stream item ${item.label}")
        }
    }
}
