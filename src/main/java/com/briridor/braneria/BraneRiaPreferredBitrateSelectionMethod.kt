package com.briridor.braneria

/**
 * An enum that defines several methods of choosing the starting bitrate for
 * playback.  Options include lowest, median, highest and target.  Each option is based
 * on the available bitrate set for the stream.
 *
 */
enum class BraneRiaPreferredBitrateSelectionMethod {
    /**
     * Lowest, Median and Highest pick from the stream's available bitrate set.
     */
    Lowest,
    Median,
    Highest,
    /**
     * Chooses the starting bitrate by a target value.
     */
    Target
}
