package com.quasaro.dispatch

/**
 * TTS音频结果
 */
data class TTSAudioResult(
    val data: String,
    val index: Int,
    val audioEncoding: String? = null
)
