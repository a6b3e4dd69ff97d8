package com.quasaro.dispatch

/**
 * The state of the client's connection; CLOSED means the app or the server ended it.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    CLOSED
}
