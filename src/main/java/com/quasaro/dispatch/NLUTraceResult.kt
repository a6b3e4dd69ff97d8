package com.quasaro.dispatch

/**
 * Timing and trace data of one NLU turn.
 */
data class NLUTraceResult(
    val nluTimeConsuming: Long,
    val extend: Map<String, Any?>,
    val otherParam: Any?
)
