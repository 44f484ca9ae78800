/*
 * Serves HTTP requests by looking up the requested URL among the BraneRiaManager's stream items
 * and writing the matching content back. serve handles each request synchronously inside
 * runBlocking and picks the status and headers by item type. It hands the body to a StreamWriter
 * built on the shared IO scope. A miss becomes a 301 redirect when the manager knows a source URL,
 * otherwise a 404. Segment requests also record the item as the last stream type and report the
 * lookup time to a lazily created bandwidth monitor.
 */
package app.braneria.throttle

import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.braneria.BraneRiaManager
import java.net.URI
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import braneria.manifest.SegmentItem
import braneria.manifest.BaseStreamItem

class BraneRiaProxy(srcUrl: String, localBaseUrl: String, val manager: BraneRiaManager) :
    Server() {

    /**
     * Built on the first segment request, so it reads manager.internalConfig as it stands then,
     * not at construction.
     */
    private val bandwidthMonitor: ThrottleBandwidthMonitor by lazy {
        ThrottleBandwidthMonitor(manager.internalConfig)
    }

    init {
        // If URI.create cannot parse srcUrl, construction throws after the warning is logged.
        validateUrl(srcUrl)
    }

    companion object {
        private fun validateUrl(url: String) {
            try {
                val uri = URI.create(url)
                val baseUrl = uri.scheme + "://" + uri.host
            } catch (e: Exception) {
                Logger.Forest.w("Could calculate base uri ${e.message}")
                throw e
            }
        }

        private fun failEncrypted(): Nothing {
            TODO("Encryption segments are currenly unsupported.")
        }
    }

    /**
     * Shared by every StreamWriter this proxy creates.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    override fun serve(request: Request): Response {
        val response = Response()
        // Blocks the serving thread until the lookup and body write finish, so serve returns a
        // fully populated Response. Any exception inside becomes a 500.
        runBlocking {
            try {
                // A request with no URL leaves the status empty, and the check after runBlocking
                // then turns it into a 404.
                val uri = request.url ?: return@runBlocking
                // The mark times only findStreamItem. The duration is logged in seconds and passed
                // to the monitor in nanoseconds, so 2 ms becomes 2,000,000.0.
                val mark = TimeSource.Monotonic.markNow()

                Logger.Forest.v("Proxying request for: $uri")
                val item = manager.findStreamItem(uri)
                val duration = mark.elapsedNow()

                if (item == null) {
                    // Consulted only on a miss: a known source URL yields a redirect instead of a
                    // 404.
                    val sourceUrl = manager.findSourceURL(uri)
                    if (sourceUrl != null) {
                        Logger.Forest.e("Unable to locate requested file: $uri. Sending HTTP 301 MOVED PERMANENTLY with location: $sourceUrl")
                        response.status = "HTTP/1.1 301 MOVED PERMANENTLY"
                        response.addHeader("Location", sourceUrl)
                    } else {
                        Logger.Forest.e("Unable to locate requested file: $uri. Sending HTTP 404 NOT FOUND")
                        response.status = "HTTP/1.1 404 NOT FOUND"
                    }
                } else {
                    if (manager.internalConfig.braneRiaLoggingEnabled) {
                        Logger.Forest.v("Found stream item for url $uri in ${duration.toDouble(DurationUnit.SECONDS)}")
                    }

                    // Logs the hash of the source URL rather than the URL itself.
                    Logger.Forest.d("Returning content for ${item.sourceUrl.hashCode()} with size ${item.contentLength}")
                    when (item.type) {
                        StreamItemType.MainManifest -> servePlaylist(item, response)
                        StreamItemType.SubManifest -> serveMedia(item, response)
                        StreamItemType.Segment -> {
                            // Runs before serveStream, so the manager records the segment even if
                            // writing the body throws.
                            manager.setLastStreamType(item)
                            // The monitor then receives the response with the status serveStream
                            // set. An item here that is not a SegmentItem throws
                            // ClassCastException, which the catch maps to a 500.
                            serveStream(item, response)
                            // Report the lookup time of the served segment to the bandwidth monitor
                            bandwidthMonitor.onSegmentRequest(
                                response,
                                item as SegmentItem,
                                duration.toDouble(DurationUnit.NANOSECONDS)
                            )
                        }
                        StreamItemType.EncryptionSegment -> failEncrypted()
                        StreamItemType.DASHRepresentation -> {
                            Logger.Forest.e("Unable to locate requested dash segment on: $uri. Manager returned a representation. Sending HTTP 404 NOT FOUND")
                            response.status = "HTTP/1.1 404 NOT FOUND"
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.Forest.e("Dispatch exception: ${e.message}. Sending HTTP 500 INTERNAL SERVER ERROR for ${request.url}.")
                response.status = "HTTP/1.1 500 INTERNAL SERVER ERROR"
            }
        }

        // Any path that set no status ends as a 404, so the caller never gets an empty status
        // line.
        if (response.status.isEmpty()) {
            Logger.Forest.e("Response status empty, sending HTTP 404 NOT FOUND for ${request.url}.")
            response.status = "HTTP/1.1 404 NOT FOUND"
        }

        return response
    }

    suspend fun servePlaylist(item: BaseStreamItem, response: Response) {
        // A zero or negative content length is treated as missing content and answered with a 404.
        if (item.contentLength > 0) {
            response.status = "HTTP/1.1 200 OK"
            // Uses the HLS playlist MIME type, plus headers that stop clients caching the playlist
            // so each reload fetches it fresh.
            response.addHeader("content-type", "application/vnd.apple.mpegurl")
            response.addHeader("Accept-Ranges", "bytes")
            response.addHeader("Expires", "0")
            response.addHeader("Pragma", "no-cache")
            response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate")

            response.writeBody(
                item.contentBuffer,
                item.contentLength,
                StreamWriter(manager, item, scope)
            )
        } else {
            Logger.Forest.e("Sending HTTP 404 NOT FOUND for stream item: $item")
            response.status = "HTTP/1.1 404 NOT FOUND"
        }
    }

    /**
     * Same flow as servePlaylist, but only the no-cache headers are set, without content-type or
     * Accept-Ranges.
     */
    suspend fun serveMedia(item: BaseStreamItem, response: Response) {
        if (item.contentLength > 0) {
            response.status = "HTTP/1.1 200 OK"
            response.addHeader("Expires", "0")
            response.addHeader("Pragma", "no-cache")
            response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate")

            response.writeBody(
                item.contentBuffer,
                item.contentLength,
                StreamWriter(manager, item, scope)
            )
        } else {
            Logger.Forest.e("Sending HTTP 404 NOT FOUND for stream item: $item")
            response.status = "HTTP/1.1 404 NOT FOUND"
        }
    }

    /**
     * Segments get only a 200 status and the body, with no cache or content-type headers added.
     */
    suspend fun serveStream(item: BaseStreamItem, response: Response) {
        if (item.contentLength > 0) {
            response.status = "HTTP/1.1 200 OK"
            response.writeBody(
                item.contentBuffer,
                item.contentLength,
                StreamWriter(manager, item, scope)
            )

        } else {
            Logger.Forest.e("Sending HTTP 404 NOT FOUND for stream item: $item")
            response.status = "HTTP/1.1 404 NOT FOUND"
        }
    }
}
