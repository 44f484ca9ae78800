package testsupport

import android.content.Context
import android.net.ConnectivityManager
import braneria.manifest.ManifestParsingManager
import com.briridor.braneria.BraneRiaConfig
import com.briridor.braneria.BraneRiaManager
import com.briridor.braneria.setAbPlaybackPercentage
import config.FileStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowStatFs

/**
 * Parsing, serving, read-ahead, throttling and reports lie behind the licence gate, whose
 * stand-in always refuses. A test starts where the gate's code continues: a manager in a
 * BraneRia session, then on its own real objects what
 * startSDKProcessing creates after the check (the session folder, the parsing manager), and
 * startParsing(). The check itself is not touched.
 */
fun behindGate(context: Context, url: String, observer: Recorder, configure: BraneRiaConfig.Builder.() -> Unit = {}): BraneRiaManager {
    runBlocking { context.setAbPlaybackPercentage(1.0) }
    val config = BraneRiaConfig.Builder(context).braneRiaObserver(observer).apply(configure).build()
    val manager = BraneRiaManager(context, url, config)
    runBlocking { manager.initializeJob!!.join() }
    val cache = manager.cacheManager
    FileStore.createInstanceDirectory(cache.sessionId)
    manager.internalConfig.startProcessing = System.currentTimeMillis()
    manager.internalConfig.cacheInstanceId = cache.sessionId
    manager.parsingManager = ManifestParsingManager(url, manager.internalConfig, cache, manager.eventRepository)
    manager.parsingManager.startParsing()
    manager.initialized = true
    return manager
}

/** The session folder of a manager's cache. */
fun sessionFolder(context: Context, manager: BraneRiaManager) =
    File(File(context.getExternalFilesDir(null), "braneria"), manager.cacheManager.sessionId)

/** The host's part: Android calls the registered network callbacks with the current network. */
fun network(context: Context, available: Boolean) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork ?: ShadowNetwork.newInstance(1)
    for (callback in Shadows.shadowOf(connectivity).networkCallbacks)
        if (available) callback.onAvailable(network) else callback.onLost(network)
}

/** The host's part: the device's free space, as StatFs reports it for the cache root. */
fun freeSpace(context: Context, mib: Long) {
    val root = File(context.getExternalFilesDir(null), "braneria")
    val blocks = (mib * 256).toInt()
    ShadowStatFs.registerStats(root, blocks * 2, blocks, blocks)
    config.Defaults.lastQueryTime = -1 // FileStore otherwise reuses its last reading for 5 s
}
