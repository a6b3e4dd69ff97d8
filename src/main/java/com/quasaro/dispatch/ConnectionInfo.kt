package com.quasaro.dispatch

/**
 * A snapshot of the connection, from QuasaRoClient.getConnectionInfo().
 */
data class ConnectionInfo(
    val state: ConnectionState,
    val sid: String? = null,
    val connectedAt: Long? = null,
    val reconnectAttempts: Int = 0,
    val lastError: QuasaRoError? = null
)
