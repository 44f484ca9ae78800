package app.braneria.throttle

import java.io.IOException
import java.net.Socket
import okhttp3.Headers
import okio.Buffer

/** One request read from a player connection. A request that could not be read carries its [failure]. */
class Request(
    val requestLine: String,
    val headers: Headers,
    val socket: Socket,
    val failure: IOException?,
    val chunkSizes: List<Int>,
    val body: Buffer
) {
    /** The request target (path and query) of the request line, or null when there is none. */
    val url: String? = requestLine.split(' ').getOrNull(1)

    override fun toString(): String = requestLine
}
