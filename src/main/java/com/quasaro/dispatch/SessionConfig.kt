/*
 * Holds per-session settings as an immutable data class, and every field defaults to null, so
 * callers may set any subset.
 */
package com.quasaro.dispatch

data class SessionConfig(
    val mode: String? = null,
    val simplifiedResponse: Boolean? = null,
    val multiTurnEnabled: Boolean? = null, // 是否开启多轮对话
    val extraConfig: Map<String, Any>? = null, // 额外配置
    val stt: STTConfig? = null, // STT配置
    val nlu: NLUConfig? = null, // NLU配置
    val tts: TTSConfig? = null, // TTS配置
)
