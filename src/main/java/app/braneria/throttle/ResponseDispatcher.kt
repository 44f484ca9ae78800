package app.braneria.throttle

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

/** Answers each request through the proxy's handler, or with [SHUTDOWN_RESPONSE] once accepting has ended. */
class ResponseDispatcher(private val owner: ProxyServer) {
    val responseQueue: BlockingQueue<Response> = LinkedBlockingQueue()

    /** Never waits on [responseQueue]: an empty queue means the handler answers. */
    fun dispatch(request: Request): Response {
        if (responseQueue.peek() === SHUTDOWN_RESPONSE) return SHUTDOWN_RESPONSE
        val handler = owner.handler ?: return Response().apply { status = "HTTP/1.1 503 Service Unavailable" }
        return handler.serve(request)
    }

    /** The response that decides the policy of the next connection. */
    fun peek(): Response = responseQueue.peek() ?: Response()

    companion object {
        val SHUTDOWN_RESPONSE = Response().apply { status = "HTTP/1.1 503 shutting down" }
    }
}
