/*
 * Records every callback of a BraneRiaStatus observer as a text event in thread-safe lists, and
 * counts calls that arrive off the main looper, so tests can check the order and thread of engine
 * reports. Engine states and status infos are also kept apart for direct checks. stop calls
 * shutdownSync, then await runs the Robolectric main looper until the manager shows Shutdown both
 * as its status and among the recorded states.
 */
package testsupport

import android.os.Looper
import com.briridor.braneria.BraneRiaEngineState
import com.briridor.braneria.BraneRiaError
import com.briridor.braneria.BraneRiaManager
import com.briridor.braneria.BraneRiaStatus
import com.briridor.braneria.BraneRiaStatusInfo
import com.briridor.braneria.InitializationResult
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowLooper

/** An observer that records every call, with whether it came on the main thread. */
class Recorder : BraneRiaStatus {
    val events = CopyOnWriteArrayList<String>()
    val infos = CopyOnWriteArrayList<Pair<String, BraneRiaStatusInfo>>()
    val states = CopyOnWriteArrayList<BraneRiaEngineState>()
    /**
     * Number of callbacks recorded while the calling thread's looper was not the main looper.
     */
    @Volatile var offMainThread = 0

    private fun record(e: String) {
        // A thread with no looper gets null from myLooper, which also counts as off the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) offMainThread++
        events.add(e)
    }

    override fun initializationComplete(result: InitializationResult) = record("init $result")
    override fun reportEngineStatusChanged(newStatus: BraneRiaEngineState) { states.add(newStatus); record("state $newStatus") }
    override fun bitrateChangeReported(statusInfo: BraneRiaStatusInfo) { infos.add("change" to statusInfo); record("change") }
    override fun progressReported(statusInfo: BraneRiaStatusInfo) { infos.add("progress" to statusInfo); record("progress") }
    override fun networkReachabilityChanged(reachable: Boolean) = record("reachable $reachable")
    override fun reportNetworkFail() = record("networkFail")
    override fun reportParsingFail(errorCode: BraneRiaError, error: String) = record("parsingFail $errorCode $error")
    override fun reportParsingSuccess() = record("parsingSuccess")
    override fun reportPlaybackFail(errorCode: BraneRiaError, error: String) = record("playbackFail $errorCode $error")
    override fun reportPlaybackThrottled(throttled: Boolean) = record("throttled $throttled")

    /** Shuts [manager] down as an app's main thread would (shutdownSync), and waits for its report. */
    fun stop(manager: BraneRiaManager) {
        manager.shutdownSync()
        // Waits for both the manager's status and the recorded observer report, so the Shutdown
        // callback has been delivered as well.
        await(what = "Shutdown") { manager.engineStatus == BraneRiaEngineState.Shutdown && BraneRiaEngineState.Shutdown in states }
    }

    /** Runs the main looper until [done] holds, or fails after [ms]. */
    fun await(ms: Long = 15_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            // Runs tasks posted to the main looper, so callbacks queued there are delivered while
            // the test thread waits.
            ShadowLooper.idleMainLooper()
            // The timeout is checked only after a looper run, and the message includes the events
            // so far; with the default 15000 ms and 20 ms sleeps that is about 750 rounds.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; events: $events")
            Thread.sleep(20)
        }
        // Drains tasks posted after done first held.
        ShadowLooper.idleMainLooper()
    }
}
