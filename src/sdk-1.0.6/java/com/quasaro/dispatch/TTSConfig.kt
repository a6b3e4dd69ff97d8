package com.quasaro.dispatch

/**
 * Fields default to null, so an unset enable differs from false.
 */
data class TTSConfig(
    val enable: Boolean? = null, // 是否开启
    val textFilters: List<String>? = null, // 文本过滤规则
    val voices: Map<String, VoiceConfig>? = null, // 音色配置
    val markupTags: TTSMarkupTagsConfig? = null, // TTS 标记替换配置
)
