/*
 * Holds an optional far-field filter switch and sensitivity, both null unless set.
 */
package com.quasaro.dispatch

data class FarFieldFilterConfig(
    val enable: Boolean? = null,
    val sensitivity: Double? = null
)
