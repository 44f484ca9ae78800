package com.briridor.braneria

import app.manifest.BitrateStreamItem2

/**
 * Used to sort list of sub manifests by their [effective bitrate][BitrateStreamItem2.effectiveBitrate].
 */
class FindAdditionalSubManifestsComparator : Comparator<BitrateStreamItem2> {
    override fun compare(stream1: BitrateStreamItem2, stream2: BitrateStreamItem2): Int {
        // Ascending order, so the lowest effective bitrate comes first. Equal bitrates compare as
        // 0.
        return compareValues(stream1.effectiveBitrate, stream2.effectiveBitrate)
    }
}
