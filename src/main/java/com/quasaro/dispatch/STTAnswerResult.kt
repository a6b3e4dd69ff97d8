/*
 * Carries one answer's text, action and index, with an optional replace span and language.
 */
package com.quasaro.dispatch

data class STTAnswerResult(
    val text: String,
    val action: String,
    val position: ReplacePosition?,
    val language: String? = null,
    val index: Int
)
