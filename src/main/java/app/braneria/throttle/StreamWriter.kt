/*
 * Bundles the manager, stream item and coroutine scope that a SegmentWriter uses as its owner.
 */
package app.braneria.throttle

import com.briridor.braneria.BraneRiaManager
import kotlinx.coroutines.CoroutineScope
import braneria.manifest.BaseStreamItem

class StreamWriter(val manager: BraneRiaManager, val streamItem: BaseStreamItem, val scope: CoroutineScope)
