package com.quasaro.dispatch

/**
 * The answer after post-processing, with the source of the original answer.
 */
data class NLUPostProcessResult(
    val content: String,
    val originalAnswerSource: String?,
    val customData: Any?
)
