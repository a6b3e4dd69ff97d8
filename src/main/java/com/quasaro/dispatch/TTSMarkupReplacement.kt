/*
 * Holds one pattern and replacement pair plus two boolean flags, all with defaults.
 */
package com.quasaro.dispatch

data class TTSMarkupReplacement(
    val pattern: String = "",
    val replacement: String = "",
    val regex: Boolean = false,
    val ignoreCase: Boolean = false
)
