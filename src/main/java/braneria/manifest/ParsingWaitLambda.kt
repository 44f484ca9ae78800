package braneria.manifest

import com.briridor.common.manifeststream.ParsingStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Waits on a parsing status state flow. */
class ParsingWaitLambda(private val statusFlow: MutableStateFlow<ParsingStatus>) {
    /** While [statusFlow] is [ParsingStatus.InProcess], suspends until parsing ends, in success or failure. */
    suspend fun await() {
        // Returns at once for any status other than InProcess, and once waiting, at the first
        // status that ends it.
        if (statusFlow.value == ParsingStatus.InProcess) {
            statusFlow.first{ it != ParsingStatus.InProcess }
        }
    }
}
