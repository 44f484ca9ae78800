/*
 * Sends a task on the stream management channel rather than running it here; the task reports the
 * active bitrates with flag false, or just videoStream when none are active.
 */
package com.briridor.braneria

import braneria.manifest.VideoStream

internal suspend fun reportBitrateProgress(impl: BraneRiaConfigImpl, videoStream: VideoStream) {
    impl.streamManagementChannel.send {
        val newBitrateList = impl.findCurrentActiveBitrates()
        if (newBitrateList.size == 0) {
            newBitrateList.add(videoStream)
        }
        impl.report(newBitrateList, false)
    }
}
