// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.data.events.data

import com.briridor.common.utility.Logger
import java.util.concurrent.ConcurrentHashMap

/** The play-session statistics of one stream, as a map of named values. */
class PlayStatsEventData(val data: Map<String, Any>) {

    /** Supplies the current play-session statistics of a stream. */
    interface PlayStatsEventDataReporter {
        fun report(): Map<String, Any>
    }

    override fun toString(): String = "PlayStatsEventData$data"

    companion object {
        private val reporters = ConcurrentHashMap<String, PlayStatsEventDataReporter>()

        /** Registers the reporter of the stream at [url]; a null url has nothing to key on. */
        fun registerReporter(url: String?, reporter: PlayStatsEventDataReporter) {
            if (url == null) {
                Logger.w("PlayStatsEventData: no url, reporter not registered")
                return
            }
            reporters[url] = reporter
        }

        fun unregisterReporter(url: String?) {
            if (url != null) reporters.remove(url)
        }
    }
}
