/*
 * Groups optional engine, language, audio, hot-word and detection settings; each field defaults to
 * null.
 */
package com.quasaro.dispatch

data class STTConfig(
    val enable: Boolean? = null,
    val sttEngineId: String? = null,
    val language: String? = null,
    val audioConfig: AudioConfig? = null,
    val hotWords: List<HotWord>? = null,
    val engineParams: Map<String, Any>? = null,
    val vad: VadConfig? = null,
    val turnDetection: TurnDetectionConfig? = null,
    val interrupt: InterruptConfig? = null
)
