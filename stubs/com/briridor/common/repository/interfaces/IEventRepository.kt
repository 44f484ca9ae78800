// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
// Events are recorded on this device only (kept in memory and logged), never uploaded.
package com.briridor.common.repository.interfaces

import android.content.Context
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory
import com.briridor.common.utility.Logger
import java.util.concurrent.CopyOnWriteArrayList

/** Receives the SDK's events: download errors and warnings, and play-session statistics. */
interface IEventRepository {

    /** An event as it was given: its kind, the two leading arguments and its payload. */
    data class Event(val kind: String, val first: Any?, val second: Any?, val payload: Any)

    fun createDownloadErrorEvent(first: Any?, second: Any?, error: BraneRiaErrorCategory)

    fun createDownloadWarningEvent(first: Any?, second: Any?, error: BraneRiaErrorCategory)

    fun createPlayStatsEvent(data: PlayStatsEventData)

    /** The events recorded so far, oldest first. */
    val events: List<Event>

    companion object {
        @Volatile
        private var instance: IEventRepository? = null

        @JvmStatic
        fun getInstance(context: Context): IEventRepository =
            instance ?: synchronized(this) {
                instance ?: LocalEventRepository().also { instance = it }
            }
    }
}

private class LocalEventRepository : IEventRepository {
    private val recorded = CopyOnWriteArrayList<IEventRepository.Event>()

    override val events: List<IEventRepository.Event>
        get() = recorded.toList()

    override fun createDownloadErrorEvent(first: Any?, second: Any?, error: BraneRiaErrorCategory) =
        record(IEventRepository.Event("download_error", first, second, error))

    override fun createDownloadWarningEvent(first: Any?, second: Any?, error: BraneRiaErrorCategory) =
        record(IEventRepository.Event("download_warning", first, second, error))

    override fun createPlayStatsEvent(data: PlayStatsEventData) =
        record(IEventRepository.Event("play_stats", null, null, data))

    private fun record(event: IEventRepository.Event) {
        recorded.add(event)
        Logger.i("Event recorded: %s", event)
    }
}
