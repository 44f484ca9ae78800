package app.braneria.throttle

/** What the proxy does with a connection around a response. */
enum class ConnectionPolicy {
    KEEP_OPEN,
    DISCONNECT_AT_START,
    DISCONNECT_AFTER_REQUEST,
    NO_RESPONSE,
    DISCONNECT_AT_END,
    SHUTDOWN_INPUT_AT_END,
    SHUTDOWN_OUTPUT_AT_END
}
