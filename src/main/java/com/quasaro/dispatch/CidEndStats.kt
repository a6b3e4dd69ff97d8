package com.quasaro.dispatch

/**
 * Durations of a finished cid, in milliseconds.
 */
data class CidEndStats(
    val totalDuration: Long,
    val sttDuration: Long,
    val nluDuration: Long,
    val ttsDuration: Long,
    val totalTimeConsuming: Long?
)
