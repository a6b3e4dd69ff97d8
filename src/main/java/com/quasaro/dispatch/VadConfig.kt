/*
 * Groups optional speech and silence detection settings, each nullable and defaulting to null when
 * left unset.
 */
package com.quasaro.dispatch

data class VadConfig(
    val enable: Boolean? = null,
    val minSpeechDuration: Int? = null,
    val minSilenceDuration: Int? = null,
    val activationThreshold: Float? = null,
    val vadType: String? = null,
    val farFieldFilter: FarFieldFilterConfig? = null
)
