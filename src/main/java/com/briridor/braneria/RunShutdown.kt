/*
 * Finishes a manager's shutdown. It waits briefly for the player's final notification, logs
 * fallback play stats if that notification never arrives, and then deletes the session's files.
 */
package com.briridor.braneria

import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger
import config.FileStore

internal suspend fun BraneRiaManager.runShutdown() {
    // Wait up to three seconds for the player's final notification.
    var waitTime: Long = 3000
    val wait: Long = 250
    // Polls every 250 ms, so it sleeps at most twelve times before giving up.
    while (!finalized && waitTime > 0) {
        Thread.sleep(wait)
        waitTime -= wait
    }
    PlayStatsEventData.unregisterReporter(streamingUrl)
    if (!finalized && initialized) {
        Logger.Forest.e("Final notification for play_stream_stats not received from the player. Attempting to log BraneRia event metrics only.")
        val data = PlayStatsEventData(reportEvent(false))
        // Skipped when no event repository is set.
        eventRepository?.createPlayStatsEvent(data)
    }
    FileStore.removeInstanceFiles(cacheManager.sessionId)
}
