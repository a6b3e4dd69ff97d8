package com.quasaro.dispatch

/**
 * The welcome reply's text.
 */
data class WelcomeAnswerResult(
    val answer: String,
    val answerSource: String
)
