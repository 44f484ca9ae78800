package app.braneria.throttle

import com.briridor.braneria.BraneRiaManager
import kotlinx.coroutines.CoroutineScope
import braneria.manifest.StreamItem2

class StreamWriter(val manager: BraneRiaManager, val streamItem: StreamItem2, val scope: CoroutineScope)
