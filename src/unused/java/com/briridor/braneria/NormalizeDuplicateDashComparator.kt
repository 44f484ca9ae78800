package com.briridor.braneria

import app.manifest.BitrateStreamItem2

/**
 * Used to sort list of bitrate streams by their [BitrateStreamItem2.effectiveBitrate].
 */
class NormalizeDuplicateDashComparator : Comparator<BitrateStreamItem2> {
    override fun compare(stream1: BitrateStreamItem2, stream2: BitrateStreamItem2): Int {
        // Ascending by effective bitrate. Equal bitrates compare as 0.
        return compareValues(stream1.effectiveBitrate, stream2.effectiveBitrate)
    }
}
