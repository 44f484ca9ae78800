/*
 * Runs the accept loop for a ProxyServer as a one-shot task. When the next queued response asks
 * for it, an accepted socket is recorded as a request and closed at once; otherwise the socket is
 * tracked and passed to the server to serve. When accepting stops, the task closes the listening
 * socket and all tracked sockets and connections, then queues the shutdown response.
 */
package app.braneria.throttle

import java.net.SocketException
import okhttp3.Headers
import okhttp3.internal.closeQuietly
import okhttp3.internal.concurrent.Task
import okio.Buffer

/** Accepts new connections from the client and hands each one to the server. */
internal class AcceptTask(name: String, private val server: ProxyServer) : Task(name, false) {

    override fun runOnce(): Long {
        try {
            while (true) {
                val socket = try {
                    // accept blocks until a client connects; the SocketException thrown once the
                    // server socket is closed ends the loop normally.
                    server.serverSocket!!.accept()
                } catch (ignored: SocketException) {
                    break
                }

                // Only the policy of the next queued response is checked, before any bytes are
                // read from the socket.
                if (server.dispatcher.peek().connectionPolicy == ConnectionPolicy.DISCONNECT_AT_START) {
                    // Close the connection before doing anything with it.
                    val request = Request("", Headers.headersOf(), socket, null, emptyList(), Buffer())
                    server.beginRequest()
                    server.requestQueue.add(request)
                    server.dispatcher.dispatch(request)
                    server.endRequest()
                    socket.close()
                } else {
                    server.openSockets.add(socket)
                    server.serveConnection(socket)
                }
            }

        } catch (ignored: Throwable) {
            // Any failure ends the accept loop; the cleanup below still runs.
        } finally {
            server.serverSocket?.let {
                it.closeQuietly()
            }

            val socketIterator = server.openSockets.iterator()
            while (socketIterator.hasNext()) {
                val socket = socketIterator.next()
                socket.closeQuietly()
                socketIterator.remove()
            }

            val connectionIterator = server.openConnections.iterator()
            while (connectionIterator.hasNext()) {
                val connection = connectionIterator.next()
                connection.closeQuietly()
                connectionIterator.remove()
            }

            // Queued only after every socket and connection has been closed and removed.
            server.dispatcher.responseQueue.add(ResponseDispatcher.SHUTDOWN_RESPONSE)
        }
        // -1 tells the task runner not to schedule this task again.
        return -1
    }
}
