/*
 * Covers what happens before parsing. That includes the config builder's rules, the A/B share that
 * decides whether a manager runs a BraneRia session, initialization starting the proxy, and
 * startupSDK's argument checks and outcomes. manager stores the A/B share, builds a config with
 * the Recorder as observer, creates a manager with or without a source URL, and records it for
 * tearDown. accepts reports whether a loopback port takes a connection.
 */
package com.briridor.braneria

import com.briridor.common.data.ServerSettings
import java.io.File
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.Recorder

/** Configure, choose the session by A/B share, create and start the manager. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val context = RuntimeEnvironment.getApplication()
    private val observer = Recorder()
    private val managers = mutableListOf<BraneRiaManager>()

    private fun manager(share: Double, url: String = SOURCE): BraneRiaManager {
        runBlocking { context.setAbPlaybackPercentage(share) }
        val config = BraneRiaConfig.Builder(context).braneRiaObserver(observer).build()
        // An empty url selects the constructor that takes no source URL.
        return (if (url.isEmpty()) BraneRiaManager(context, config) else BraneRiaManager(context, url, config)).also { managers += it }
    }

    private fun accepts(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (e: IOException) { false }

    @After
    fun tearDown() = managers.forEach { observer.stop(it) }

    @Test
    fun configurationRules() {
        // Building a config without an observer must throw IllegalArgumentException.
        try {
            BraneRiaConfig.Builder(context).build()
            fail("a config without an observer was built")
        } catch (expected: IllegalArgumentException) {
        }
        // Setting a target bitrate turns Basic into Backstop.
        val targeted = BraneRiaConfig.Builder(context).braneRiaObserver(observer)
            .processingMode(BraneRiaProcessingMode.Basic).targetBitrate(2_000_000).build()
        assertEquals(BraneRiaProcessingMode.Backstop, targeted.processingMode)
        val targetedOnly = BraneRiaConfig.Builder(context).braneRiaObserver(observer).targetBitrate(2_000_000).build() as BraneRiaConfigImpl
        // A server processing mode of 0 does not undo Backstop when a target bitrate is set.
        targetedOnly.setServerConfigValues(object : ServerSettings() { override fun getBraneRiaProcessingMode() = 0 })
        assertEquals(BraneRiaProcessingMode.Backstop, targetedOnly.processingMode)

        // Without a target bitrate, server mode 0 gives Basic and the server's look-ahead values
        // apply. The builder's player backup level of 3 wins over the server's 9.
        val config = BraneRiaConfig.Builder(context).braneRiaObserver(observer).playerBackupVideoLevel(3).build() as BraneRiaConfigImpl
        config.setServerConfigValues(object : ServerSettings() {
            override fun getBraneRiaProcessingMode() = 0
            override fun getLookAheadMaxSegmentCount() = 7
            override fun getLookAheadBackupLevel() = 2
            override fun getPlayerBackupLevel() = 9
        })
        assertEquals(BraneRiaProcessingMode.Basic, config.processingMode)
        assertEquals(7, config.lookAheadMaximumVideoSegmentDownloadCount)
        assertEquals(2, config.lookAheadBackupVideoLevel)
        assertEquals(3, config.playerBackupVideoLevel)
    }

    @Test
    fun abShareChoosesTheSessionAndInitStartsTheProxy() {
        // A share of 1.0 gives a BraneRia session, and 0.0 gives a streaming session.
        assertTrue(manager(1.0).braneRiaSession)
        val manager = manager(0.0)
        assertFalse(manager.braneRiaSession)
        runBlocking { manager.initializeJob!!.join() }
        assertEquals(BraneRiaEngineState.Unregistered, manager.engineStatus)
        assertTrue(File(context.getExternalFilesDir(null), "braneria").isDirectory)
        // In the streaming session the look-ahead count is Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, manager.config.lookAheadMaximumVideoSegmentDownloadCount)
        assertTrue(accepts(manager.proxy.portNumber()))
    }

    @Test
    fun startupRequiresKeysAndUser() {
        val manager = manager(0.0)
        // Each list blanks one of the last three arguments, and the first argument is empty in all
        // three calls.
        for (args in listOf(listOf("", "p", "u"), listOf("k", "", "u"), listOf("k", "p", ""))) {
            try {
                manager.startupSDK("", args[0], args[1], args[2], null)
                fail("startupSDK accepted $args")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun streamingSessionStartsAtOnceAfterConstruction() {
        val manager = manager(0.0)
        manager.startupSDK("https://sdk.example.com", "public", "private", "user", null)
        observer.await(what = "Started") { BraneRiaEngineState.Started in observer.states }
        // No observer call arrived off the main thread.
        assertEquals(0, observer.offMainThread)
        // In a streaming session the player gets the source URL unchanged.
        assertEquals(SOURCE, manager.streamingUrl)

        // Off the main thread, shutdownSync returns once the observer has heard Shutdown.
        var heardOnReturn: Boolean? = null
        // heardOnReturn stays null until the thread finishes, and that change is what the await
        // below waits for.
        Thread { manager.shutdownSync(); heardOnReturn = BraneRiaEngineState.Shutdown in observer.states }.start()
        observer.await(what = "shutdownSync") { heardOnReturn != null }
        assertEquals(true, heardOnReturn)
    }

    @Test
    fun braneRiaSessionIsRefusedByTheLicenceCheckAndShutsDown() {
        // With a share of 1.0 startup ends in Shutdown and never reaches Started. There is then no
        // streaming URL, and the proxy port that accepted before startup is closed.
        val manager = manager(1.0)
        runBlocking { manager.initializeJob!!.join() }
        val port = manager.proxy.portNumber()
        assertTrue(accepts(port))
        manager.startupSDK("https://sdk.example.com", "public", "private", "user", null)
        observer.await(what = "Shutdown") { BraneRiaEngineState.Shutdown in observer.states }
        assertEquals(BraneRiaEngineState.Shutdown, manager.engineStatus)
        assertFalse(BraneRiaEngineState.Started in observer.states)
        assertNull(manager.streamingUrl)
        assertFalse(accepts(port))
    }

    @Test
    fun managerWithoutSourceUrlShutsDownAfterStartup() {
        // A manager built without a source URL also ends in Shutdown after startupSDK.
        val manager = manager(0.0, url = "")
        manager.startupSDK("https://sdk.example.com", "public", "private", "user", null)
        observer.await(what = "Shutdown") { BraneRiaEngineState.Shutdown in observer.states }
        assertEquals(BraneRiaEngineState.Shutdown, manager.engineStatus)
    }

    companion object {
        const val SOURCE = "https://media.example.com/show/master.m3u8"
    }
}
