package com.briridor.braneria

/**
 * Callbacks through which the BraneRia engine reports its status.
 *
 */
interface BraneRiaStatus {
    /**
     * Report the BraneRia initialization result.
     */
    fun initializationComplete(result: InitializationResult)

    /**
     * Reports changes to the engine status
     */
    fun reportEngineStatusChanged(newStatus: BraneRiaEngineState)

    /**
     * Report a bitrate change.
     */
    fun bitrateChangeReported(statusInfo: BraneRiaStatusInfo)

    /**
     * Reports download progress using the same status info type as bitrate changes.
     */
    fun progressReported(statusInfo: BraneRiaStatusInfo)

    /**
     * Report network reachability.  This tells us whether or not there
     * is a network to use.
     */
    fun networkReachabilityChanged(reachable: Boolean)

    /**
     * Report a network failure in the client download queue.
     */
    fun reportNetworkFail()

    /**
     * Report that a parsing error has occurred in the client download queue.
     */
    fun reportParsingFail(errorCode: BraneRiaError, error: String)

    /**
     * Report that a previous parsing error has been corrected.
     */
    fun reportParsingSuccess()

    /**
     * Report that a playback error has occurred.
     */
    fun reportPlaybackFail(errorCode: BraneRiaError, error: String)

    /**
     * Inform the BraneRia engine if the player is currently being throttled.
     */
    fun reportPlaybackThrottled(throttled: Boolean)
}
