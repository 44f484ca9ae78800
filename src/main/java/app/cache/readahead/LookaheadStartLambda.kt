package app.cache.readahead

/**
 * Runs the owner's processing of queued requests.
 */
internal class LookaheadStartLambda(private val owner: StreamCacheManager) {

    /**
     * Delegates to the owner, which processes its queued requests.
     */
    suspend operator fun invoke() {
        owner.processQueuedRequests()
    }
}
