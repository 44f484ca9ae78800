/*
 * Answers each HTTP/2 stream by building a Request from its method and path pseudo-headers,
 * passing it to the proxy's dispatcher, and writing the status, lowercased headers and throttled
 * body back on the stream. Every stream is wrapped in beginRequest and endRequest on the owner, so
 * the idle loop counts it as active even when dispatch or writing throws.
 */
package app.braneria.throttle

import java.io.IOException
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.internal.http2.Header
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.http2.Http2Stream
import okio.Buffer
import okio.buffer

/** Serves the streams of an HTTP/2 connection; used only when [ProxyServer.protocols] holds an h2 protocol. */
internal class Http2Handler(private val owner: ProxyServer, private val socket: Socket, private val protocol: Protocol) :
    Http2Connection.Listener() {

    @Throws(IOException::class)
    override fun onStream(stream: Http2Stream) {
        val headers = stream.takeHeaders()
        val requestLine = "${headers[Header.TARGET_METHOD_UTF8]} ${headers[Header.TARGET_PATH_UTF8]} $protocol"
        val request = Request(requestLine, headers, socket, null, emptyList(), Buffer())
        owner.beginRequest()
        owner.requestQueue.add(request)
        try {
            val response = owner.dispatcher.dispatch(request)
            if (response.connectionPolicy == ConnectionPolicy.DISCONNECT_AFTER_REQUEST) {
                socket.close()
                return
            }
            // The status code is the second word of the status line, so "HTTP/1.1 200 OK" gives
            // "200"; a status with no space, such as an empty one, falls back to "500".
            val responseHeaders = mutableListOf(Header(Header.RESPONSE_STATUS_UTF8, response.status.split(' ').getOrElse(1) { "500" }))
            for ((name, value) in response.headers.build()) {
                responseHeaders.add(Header(name.lowercase(Locale.US), value))
            }
            owner.sleepIfDelayed(response.headersDelay(TimeUnit.MILLISECONDS))
            // With no body, the stream is ended together with the headers.
            stream.writeHeaders(responseHeaders, response.byteCount == 0L, true)
            if (response.byteCount > 0L) {
                try {
                    stream.getSink().buffer().use { owner.transferBody(socket, it, response) }
                } catch (e: IOException) {
                    response.abort()
                    throw e
                }
            }
        } finally {
            owner.endRequest()
        }
    }
}
