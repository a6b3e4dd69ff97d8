/*
 * Carries one answer text with its index; source and reply language may be null.
 */
package com.quasaro.dispatch

data class NLUAnswerResult(
    val answer: String,
    val index: Int,
    val answerSource: String?,
    val replyLanguage: String? = null
)
