package app.braneria.throttle

/** Answers the requests the proxy receives; installed on [ProxyServer.setHandler]. */
abstract class Server {
    abstract fun serve(request: Request): Response
}
