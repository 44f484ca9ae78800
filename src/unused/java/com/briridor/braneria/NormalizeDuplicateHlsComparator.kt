package com.briridor.braneria

import app.manifest.BitrateStreamItem2

/**
 * Used to sort list of streams by their [BitrateStreamItem2.effectiveBitrate].
 */
class NormalizeDuplicateHlsComparator : Comparator<BitrateStreamItem2> {
    override fun compare(item1: BitrateStreamItem2, item2: BitrateStreamItem2): Int {
        // Ascending by effective bitrate. Equal bitrates compare as 0.
        return compareValues(item1.effectiveBitrate, item2.effectiveBitrate)
    }
}
