package com.quasaro.dispatch

/**
 * The server closed an idle session.
 */
data class IdleTimeoutEvent(
    val sid: String?,
    val reason: String
)
