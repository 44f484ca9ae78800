/*
 * Sends a task on the stream management channel that records videoStream and makes it
 * lastRequestedVideoStream, then reports the active bitrates with flag true.
 */
package com.briridor.braneria

import com.briridor.common.utility.Logger
import braneria.manifest.VideoStream

internal suspend fun reportBitrateSelected(impl: BraneRiaConfigImpl, videoStream: VideoStream) {
    impl.streamManagementChannel.send {
        // The contains check keeps repeat selections of an equal stream from adding duplicates.
        if (!impl.videoStreams.contains(videoStream)) {
            impl.videoStreams.add(videoStream)
        }

        Logger.v("Reporting bitrate for stream selected. Bitrate: ${videoStream.bitrate}  segment: ${videoStream.mediaSequence}")
        impl.lastRequestedVideoStream = videoStream
        val newBitrateList = impl.findCurrentActiveBitrates()
        // If no bitrates are active, the selected stream is reported on its own, so report never
        // gets an empty list here.
        if (newBitrateList.size == 0) {
            newBitrateList.add(videoStream)
        }
        impl.report(newBitrateList, true)
    }
}
