/*
 * Orders video streams ascending by sortValue, compared through the standard compareValues.
 */
package com.briridor.braneria

import braneria.manifest.VideoStream

internal class HlsBitrateComparator : Comparator<VideoStream> {
    override fun compare(a: VideoStream, b: VideoStream): Int = compareValues(a.sortValue(), b.sortValue())
}
