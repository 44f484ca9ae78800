package braneria.manifest

/**
 * Runs the owner's work inside a launched coroutine.
 */
class ProgressLambda(val owner: BraneRiaProxy) {
    suspend fun run() {
         // Suspends until the hash calculation completes.
         owner.calculateManifestHash()
    }
}
