/*
 * Groups replacement rules with a global prefix; by default enable is false and the list is empty.
 */
package com.quasaro.dispatch

data class TTSMarkupTagsConfig(
    val enable: Boolean = false,
    val globalPrefix: String = "",
    val replacements: List<TTSMarkupReplacement> = emptyList()
)
