/*
 * Serves one accepted socket, choosing prior-knowledge HTTP/2 when the server lists it and
 * HTTP/1.1 otherwise. For HTTP/1.1 it loops reading a request, queuing it, dispatching it and
 * writing the response, with each response's connection policy able to end or half-close the
 * connection. Every beginRequest is meant to be paired with endRequest on each way out of an
 * iteration. For HTTP/2 it hands the socket to an Http2Connection and moves it from the server's
 * socket set to its connection set.
 */
package app.braneria.throttle

import java.io.IOException
import java.net.ProtocolException
import java.net.Socket
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.internal.http2.Http2Connection
import okio.buffer
import okio.sink
import okio.source

/** Serves requests from an open socket, closing it when the client is exhausted. */
internal class ConnectionHandler(private val owner: ProxyServer, private val raw: Socket) {
    /**
     * Sequence number of the next request on this socket, passed to readRequest; it is advanced
     * only when the connection survives a response.
     */
    private var requestCount = 0

    fun serve() {
        // For example, protocols [HTTP_1_1, H2_PRIOR_KNOWLEDGE] selects HTTP/2, while [HTTP_1_1]
        // selects HTTP/1.1.
        val preferredProtocol = Protocol.H2_PRIOR_KNOWLEDGE
        val protocol =
            if (preferredProtocol in owner.protocols) preferredProtocol else Protocol.HTTP_1_1
        when(protocol) {
            Protocol.HTTP_1_1 -> {
                val source = raw.source().buffer()
                val sink = raw.sink().buffer()

                // exhausted blocks until the client sends more bytes or closes its side, so the
                // loop ends when the client stops sending.
                while (!source.exhausted()) {
                    val request = owner.readRequest(raw, source, sink, requestCount)
                    owner.beginRequest()
                    owner.requestQueue.add(request)
                    // A request that failed to parse is still queued for inspection, but no
                    // response is dispatched and serving stops.
                    if (request.failure != null) {
                        owner.endRequest()
                        break
                    }

                    // A null from dispatch throws here and ends serving.
                    val response = owner.dispatcher.dispatch(request)!!

                    when (response.connectionPolicy) {
                        ConnectionPolicy.DISCONNECT_AFTER_REQUEST -> {
                            // The request has been read, but the socket closes before any response
                            // bytes go out.
                            raw.close()
                            owner.endRequest()
                            break
                        }
                        ConnectionPolicy.NO_RESPONSE -> {
                            // With no response written, any further bytes from the client raise a
                            // ProtocolException.
                            if (!source.exhausted()) {
                                throw ProtocolException("unexpected data")
                            }
                            owner.endRequest()
                            break
                        }
                        else -> Unit
                    }

                    // Without a body only the status line and headers are written.
                    if (response.byteCount > 0L) {
                        try {
                            owner.writeResponse(raw, sink, response)
                        } catch (e: IOException) {
                            // A failed write aborts the response and balances beginRequest before
                            // the error propagates.
                            response.abort()
                            owner.endRequest()
                            throw e
                        }
                    } else {
                        // Headers-only path: after the configured headers delay, it writes the
                        // status line, each header and the blank line that ends the head.
                        owner.sleepIfDelayed(response.headersDelay(TimeUnit.MILLISECONDS))
                        sink.writeUtf8(response.status).writeUtf8("\r\n")

                        for ((key, value) in response.headers.build()) {
                            sink.writeUtf8(key).writeUtf8(": ").writeUtf8(value).writeUtf8("\r\n")
                        }
                        sink.writeUtf8("\r\n")
                        sink.flush()
                    }

                    // Optionally disconnect at the end.
                    when (response.connectionPolicy) {
                        ConnectionPolicy.DISCONNECT_AT_END -> {
                            raw.close()
                            owner.endRequest()
                            break
                        }
                        // Once input is shut down, the next exhausted check sees end of stream and
                        // the loop ends.
                        ConnectionPolicy.SHUTDOWN_INPUT_AT_END -> raw.shutdownInput()
                        ConnectionPolicy.SHUTDOWN_OUTPUT_AT_END -> raw.shutdownOutput()
                        else -> Unit
                    }
                    requestCount++
                    owner.endRequest()
                }
                // Closing again after a DISCONNECT break has no effect; the socket is then dropped
                // from the server's tracking set.
                raw.close()
                owner.openSockets.remove(raw)
            }
            Protocol.HTTP_2, Protocol.H2_PRIOR_KNOWLEDGE -> {
                val handler = Http2Handler(owner, raw, protocol)
                // false marks this side as the server of the HTTP/2 connection, and handler
                // receives its streams.
                val http2Connection = Http2Connection.Builder(false, owner.taskRunner)
                    .socket(raw)
                    .listener(handler)
                    .build()
                http2Connection.start(taskRunner = owner.taskRunner)

                // From here the Http2Connection owns the socket, so shutdown closes it through
                // openConnections instead of openSockets.
                owner.openConnections.add(http2Connection)
                owner.openSockets.remove(raw)
            }
            else -> throw IllegalStateException("Unsupported socket type")
        }
    }
}
