package app.braneria.throttle

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.Headers
import okhttp3.internal.closeQuietly
import okio.BufferedSource

/**
 * A response to one proxied request. The body is only stored here; [ProxyServer.writeResponse]
 * sends it, throttled by [bytesPerChunk], [delayPerChunk] and [timeUnit].
 */
class Response {
    /** Full status line, for example "HTTP/1.1 200 OK". Empty means not set yet. */
    var status = ""

    /** Starts with a zero length, so a response without a body is complete after its headers. */
    val headers: Headers.Builder = Headers.Builder().add("Content-Length", "0")

    /** Length of the body in bytes. */
    var byteCount = 0L

    /** Bytes written per chunk. The default sends the whole body as one chunk. */
    var bytesPerChunk = Long.MAX_VALUE

    /** Wait before each chunk, in [timeUnit]. */
    var delayPerChunk = 0L
    var timeUnit: TimeUnit = TimeUnit.MILLISECONDS
    var connectionPolicy = ConnectionPolicy.KEEP_OPEN

    /** Wait before the status line, in milliseconds. */
    var headersDelayMs = 0L

    var body: BufferedSource? = null
        private set
    private var writer: StreamWriter? = null

    fun addHeader(name: String, value: String) {
        headers.add(name, value)
    }

    /** Stores the body to send; nothing is written to the socket here. */
    fun writeBody(source: BufferedSource, length: Long, writer: StreamWriter) {
        body = source
        byteCount = length
        this.writer = writer
        headers.set("Content-Length", length.toString())
    }

    fun headersDelay(unit: TimeUnit): Long = unit.convert(headersDelayMs, TimeUnit.MILLISECONDS)

    /** The body could not be sent in full; it is released as after a completed write. */
    fun abort() = release()

    /**
     * Hands the body to [SegmentWriter] in the writer's scope, which closes it and copies a
     * mirrored segment to disk. Runs once, after the body was sent or the write failed.
     */
    internal fun release() {
        val source = body ?: return
        body = null
        val owner = writer ?: return source.closeQuietly()
        owner.scope.launch { SegmentWriter(source, owner).write() }
    }
}
