/*
 * Shows a caller's steps for a plain streaming session. The caller builds a config with an
 * observer and sets the A/B share to 0.0 so no BraneRia session is chosen. It then creates a
 * manager for the source URL, calls startupSDK with the endpoint, keys and user, waits for
 * Started, and passes streamingUrl to the player. In this session streamingUrl is the source URL
 * itself, and the manager is stopped through the observer at the end.
 */
package example

import com.briridor.braneria.BraneRiaConfig
import com.briridor.braneria.BraneRiaEngineState
import com.briridor.braneria.BraneRiaManager
import com.briridor.braneria.setAbPlaybackPercentage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Recorder

/** What a calling app does: configure, start the SDK, and hand the player its URL. */
@RunWith(RobolectricTestRunner::class)
class StreamingExample {
    @Test
    fun startsAStreamingSessionAndGivesThePlayerItsUrl() {
        val context = RuntimeEnvironment.getApplication()
        val observer = Recorder()
        val config = BraneRiaConfig.Builder(context).braneRiaObserver(observer).build()
        // The share is set before the manager is constructed, as StartupTest also does before
        // checking the session kind.
        runBlocking { context.setAbPlaybackPercentage(0.0) }
        val sourceUrl = "https://media.example.com/show/master.m3u8"
        val manager = BraneRiaManager(context, sourceUrl, config)
        manager.startupSDK("https://sdk.example.com", "public-key", "private-key", "user-1", null)
        observer.await(what = "Started") { BraneRiaEngineState.Started in observer.states }
        println("Give the player: ${manager.streamingUrl}")
        assertEquals(BraneRiaEngineState.Started, manager.engineStatus)
        assertEquals(sourceUrl, manager.streamingUrl)
        observer.stop(manager)
    }
}
