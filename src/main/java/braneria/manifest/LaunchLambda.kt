package braneria.manifest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the owner's work in the given scope.
 */
class LaunchLambda(val scope: CoroutineScope, val owner: ManifestParsingManager) {

    /**
     * Returns the Job so the caller can cancel or join the work; failures follow the scope's
     * handling.
     */
    fun run(): Job {
        return scope.launch {
            ProgressLambda(owner).run()
        }
    }
}
