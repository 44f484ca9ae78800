package com.briridor.braneria

/**
 * Enum that controls the processing that BraneRia engine will
 * perform.
 *
 */
enum class BraneRiaProcessingMode {
    /**
     * Offload archive downloads to BraneRia.
     * Note that this should only be used when a single player
     * is used as a source of video.  In situations where there
     * are multiple players this will result in cases where
     * one player steals all of the bandwidth.  To enable
     * video playback to all players simultaneously, use the
     * Monitor mode.
     */
    Basic,

    /**
     * Allow the player to continue to download
     * segments and monitor for parsing or playout issues.
     */
    Monitor,
    /**
     * Offload archive downloads to BraneRia.  Takes control
     * of all player downloads should a parsing or playout issue
     * be detected.
     */
    Backstop
}
