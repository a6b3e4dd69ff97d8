/*
 * Holds the interrupt strategy as free text, null when not supplied.
 */
package com.quasaro.dispatch

data class InterruptConfig(
    val strategy: String? = null  // 打断策略
)
