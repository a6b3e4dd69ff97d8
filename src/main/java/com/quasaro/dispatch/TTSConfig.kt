/*
 * Groups optional text-to-speech settings; voices maps each string key to a VoiceConfig, and every
 * field defaults to null when omitted.
 */
package com.quasaro.dispatch

data class TTSConfig(
    val enable: Boolean? = null,           // 是否启用 TTS
    val textFilters: List<String>? = null, // 文本过滤列表
    val voices: Map<String, VoiceConfig>? = null,  // 音色配置
    val markupTags: TTSMarkupTagsConfig? = null,   // 标记标签配置
    val rateKbps: Int? = null              // 码率（kbps）
)
