package braneria.manifest

/**
 * Runs the owner's work inside a launched coroutine.
 */
class ProgressLambda(val owner: ManifestParsingManager) {
    suspend fun run() {
         // Suspends until the hash calculation completes.
         owner.calculateManifestHash()
    }
}
