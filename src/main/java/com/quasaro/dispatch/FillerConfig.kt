/*
 * Wraps a single optional filler switch that stays null unless given.
 */
package com.quasaro.dispatch

data class FillerConfig(
    val enable: Boolean? = null  // 是否启用填充句
)
