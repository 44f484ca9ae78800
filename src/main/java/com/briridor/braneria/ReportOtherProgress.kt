/*
 * Queues a report of the active bitrates as found, with flag false, even when the list is empty.
 */
package com.briridor.braneria

internal suspend fun reportOtherProgress(impl: BraneRiaConfigImpl) {
    impl.streamManagementChannel.send {
        impl.report(impl.findCurrentActiveBitrates(), false)
    }
}
