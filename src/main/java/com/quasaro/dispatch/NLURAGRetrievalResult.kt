package com.quasaro.dispatch

/**
 * The documents that knowledge retrieval found, and how long it took.
 */
data class NLURAGRetrievalResult(
    val docSource: List<DocSource>,
    val retrievalDuration: Long?
)
