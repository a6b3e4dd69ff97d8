package com.quasaro.dispatch

/**
 * One retrieved document with its score.
 */
data class DocSource(
    val docId: String,
    val title: String,
    val score: Float,
    val content: String
)
