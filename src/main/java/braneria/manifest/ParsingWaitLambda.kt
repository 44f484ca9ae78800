package braneria.manifest

import com.briridor.common.manifeststream.ParsingStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Waits on a parsing status state flow. */
class ParsingWaitLambda(private val statusFlow: MutableStateFlow<ParsingStatus>) {
    /** While [statusFlow] is [ParsingStatus.InProcess], suspends until it reaches [ParsingStatus.Success]. */
    suspend fun await() {
        // Returns at once for any status other than InProcess. Once waiting, a move to a failure
        // status leaves this suspended until Success arrives or the caller is cancelled.
        if (statusFlow.value == ParsingStatus.InProcess) {
            statusFlow.first{ it == ParsingStatus.Success }
        }
    }
}
