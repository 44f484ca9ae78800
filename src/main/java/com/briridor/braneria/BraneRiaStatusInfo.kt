package com.briridor.braneria

/**
 * Stream lists reflect processing so far and may grow as more of the item completes.
 */
interface BraneRiaStatusInfo {
    /**
     * The video streams that should be selectable based on processing to date.
     */
    val videoStreams: List<BraneRiaStatusInfoVideoStream>

    /**
     * The audio streams that should be selectable based on processing to date.
     */
    val audioStreams: List<BraneRiaStatusInfoAudioStream>

    /**
     * The subtitles that should be selectable based on processing to date.
     */
    val subTitles: List<BraneRiaStatusInfoSubtitleStream>

    /**
     * The bitrate of the player download at this point in time
     */
    val currentMbps: Double

    /**
     * Whether the entire item, including all streams, is complete.
     */
    val complete: Boolean

    /**
     * The estimated time remaining for the entire play stream to be complete
     */
    val estimatedTimeRemaining: Double
}
