package app.braneria.throttle

import com.briridor.braneria.BraneRiaManager
import com.briridor.common.utility.Logger
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.Timer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.internal.addHeaderLenient
import okhttp3.internal.closeQuietly
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.threadFactory
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource

/**
 * Local HTTP server the player fetches playlists and segments from. Requests are answered by the
 * [handler]; an idle loop ([IdleCheckTask] every 2 s) restarts read-ahead when no request is active.
 * Only stores [braneRia] on construction: the manager is still being built at that point.
 */
class ProxyServer(@JvmField val braneRia: BraneRiaManager) : Closeable {
    private val backend = TaskRunner.RealBackend(threadFactory("ProxyServer TaskRunner", false))
    val taskRunner = TaskRunner(backend)

    /** The last requests received, kept for inspection; trimmed in [endRequest]. */
    val requestQueue: BlockingQueue<Request> = LinkedBlockingQueue()
    val openSockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    val openConnections: MutableSet<Http2Connection> = ConcurrentHashMap.newKeySet()
    val dispatcher = ResponseDispatcher(this)
    val protocols: List<Protocol> = listOf(Protocol.HTTP_1_1)
    var serverSocket: ServerSocket? = null

    /** Runs the idle loop; cancelled on [close]. */
    @JvmField val timer = Timer("ProxyServer idle", true)

    @JvmField @Volatile var stopped = false
    @JvmField @Volatile var complete = false

    /** Time the last active request ended, or -1 while a request is active (not idle). */
    @JvmField @Volatile var idleSince = -1L

    /** Set when the idle loop restarted read-ahead; cleared by the next request. */
    @JvmField @Volatile var pendingRestart = false

    var handler: Server? = null
        private set
    private var started = false
    private var activeRequests = 0
    private val requestLock = Any()

    val serverUrl: String
        get() = "http://${hostName()}:${portNumber()}"

    fun setHandler(server: Server) {
        handler = server
    }

    fun hostName(): String = serverSocket!!.inetAddress.canonicalHostName

    fun portNumber(): Int = serverSocket!!.localPort

    fun isStarted(): Boolean = started

    fun isRunning(): Boolean = started && !stopped

    /** Binds to [inetAddress] on a free port, starts accepting connections and starts the idle loop. */
    @Synchronized
    @Throws(IOException::class)
    fun start(inetAddress: InetAddress) {
        if (started) throw IOException("ProxyServer already started")
        val socket = ServerSocket()
        socket.bind(InetSocketAddress(inetAddress, 0), 50)
        serverSocket = socket
        started = true
        taskRunner.newQueue().schedule(AcceptTask("ProxyServer ${socket.localPort}", this))
        timer.schedule(IdleCheckTask(this), TimeUnit.SECONDS.toMillis(2L))
    }

    /** Stops accepting, closes every connection and waits up to 5 s for each task queue to finish. */
    @Synchronized
    @Throws(IOException::class)
    override fun close() {
        stopped = true
        timer.cancel()
        serverSocket?.close()
        try {
            for (queue in taskRunner.activeQueues()) {
                if (!queue.idleLatch().await(5, TimeUnit.SECONDS)) {
                    throw IOException("Gave up waiting for queue to shut down")
                }
            }
        } finally {
            backend.shutdown()
        }
    }

    fun serveConnection(socket: Socket) {
        // Without this, Nagle holds a body back until the headers are acknowledged (about 40 ms).
        socket.tcpNoDelay = true
        taskRunner.newQueue().execute("ProxyServer ${socket.remoteSocketAddress}", cancelable = false) {
            try {
                ConnectionHandler(this, socket).serve()
            } catch (e: IOException) {
                Logger.Forest.d("ProxyServer connection from ${socket.inetAddress} failed: $e")
                socket.closeQuietly()
                openSockets.remove(socket)
            } catch (e: Exception) {
                Logger.Forest.e(e, "ProxyServer connection from ${socket.inetAddress} crashed")
                socket.closeQuietly()
                openSockets.remove(socket)
            }
        }
    }

    /** Reads the request line and headers and discards any body; a read failure is kept in the request. */
    fun readRequest(socket: Socket, source: BufferedSource, sink: BufferedSink, sequenceNumber: Int): Request {
        var requestLine = ""
        val headers = Headers.Builder()
        val chunkSizes = mutableListOf<Int>()
        var failure: IOException? = null
        // Players send GETs; a body is read past, and only what the sink keeps reaches the request.
        val body = TruncatingSink(0)
        try {
            requestLine = source.readUtf8LineStrict()
            if (requestLine.isEmpty()) {
                throw ProtocolException("no request because the stream is exhausted")
            }
            var contentLength = -1L
            var chunked = false
            while (true) {
                val header = source.readUtf8LineStrict()
                if (header.isEmpty()) break
                addHeaderLenient(headers, header)
                val lowercaseHeader = header.lowercase(Locale.US)
                if (contentLength == -1L && lowercaseHeader.startsWith("content-length:")) {
                    contentLength = header.substring(15).trim().toLong()
                }
                if (lowercaseHeader.startsWith("transfer-encoding:") && lowercaseHeader.substring(18).trim() == "chunked") {
                    chunked = true
                }
            }
            if (contentLength > 0L) {
                readBody(source, body, contentLength)
            } else if (chunked) {
                while (true) {
                    val chunkSize = source.readUtf8LineStrict().trim().toInt(16)
                    if (chunkSize == 0) {
                        while (source.readUtf8LineStrict().isNotEmpty()) Unit
                        break
                    }
                    chunkSizes.add(chunkSize)
                    readBody(source, body, chunkSize.toLong())
                    source.readUtf8LineStrict()
                }
            }
        } catch (e: IOException) {
            failure = e
        }
        return Request(requestLine, headers.build(), socket, failure, chunkSizes, body.buffer)
    }

    private fun readBody(source: BufferedSource, body: TruncatingSink, byteCount: Long) {
        val buffer = Buffer()
        var remaining = byteCount
        while (remaining > 0L) {
            val read = source.read(buffer, minOf(remaining, 8192L))
            if (read == -1L) throw EOFException("Request body ended $remaining bytes short")
            body.write(buffer, read)
            remaining -= read
        }
    }

    /** Writes status line, headers and the throttled body, then releases the body. */
    @Throws(IOException::class)
    fun writeResponse(socket: Socket, sink: BufferedSink, response: Response) {
        sleepIfDelayed(response.headersDelay(TimeUnit.MILLISECONDS))
        sink.writeUtf8(response.status).writeUtf8("\r\n")
        for ((name, value) in response.headers.build()) {
            sink.writeUtf8(name).writeUtf8(": ").writeUtf8(value).writeUtf8("\r\n")
        }
        sink.writeUtf8("\r\n")
        sink.flush()
        transferBody(socket, sink, response)
    }

    /**
     * Sends the body in chunks of [Response.bytesPerChunk] bytes, waiting [Response.delayPerChunk]
     * before each chunk, so the whole delay applies to the body. Then hands the body to its
     * StreamWriter. A body that ends early throws, and the caller aborts the response.
     */
    @Throws(IOException::class)
    internal fun transferBody(socket: Socket, sink: BufferedSink, response: Response) {
        val body = response.body ?: return
        val buffer = Buffer()
        var remaining = response.byteCount
        while (remaining > 0L && !socket.isClosed) {
            response.timeUnit.sleep(response.delayPerChunk)
            var chunk = minOf(remaining, response.bytesPerChunk)
            while (chunk > 0L) {
                val read = body.read(buffer, minOf(chunk, 8192L))
                if (read == -1L) throw EOFException("Response body ended $remaining bytes short")
                sink.write(buffer, read)
                chunk -= read
                remaining -= read
            }
            sink.flush()
        }
        response.release()
    }

    /** Marks the server busy; enough concurrent requests pause read-ahead. */
    fun beginRequest() {
        val active = synchronized(requestLock) {
            idleSince = -1L
            pendingRestart = false
            ++activeRequests
        }
        if (active >= braneRia.internalConfig.minimumActiveRequestThreshold) {
            braneRia.stopProcessing()
        }
    }

    /** The last active request ending starts an idle period. */
    fun endRequest() {
        synchronized(requestLock) {
            if (--activeRequests == 0) idleSince = System.currentTimeMillis()
        }
        while (requestQueue.size > KEPT_REQUESTS) requestQueue.poll()
    }

    fun sleepIfDelayed(ms: Long) {
        if (ms > 0L) Thread.sleep(ms)
    }

    companion object {
        private const val KEPT_REQUESTS = 16
    }
}
