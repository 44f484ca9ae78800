/*
 * Forwards a stream item to the manager's bitrate channel with a suspending send.
 */
package com.briridor.braneria

import braneria.manifest.StreamItem

internal suspend fun BraneRiaManager.sendBitrateItem(streamItem: StreamItem) {
    bitrateChannel.send(streamItem)
}
