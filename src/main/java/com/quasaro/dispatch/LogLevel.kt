package com.quasaro.dispatch

/**
 * Log levels from the most to the least verbose; the client filters by this order.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
