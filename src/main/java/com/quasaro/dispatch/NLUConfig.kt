/*
 * Groups optional NLU settings and nests the tools, rag and filler configs; every field defaults
 * to null, so omitted values stay unset.
 */
package com.quasaro.dispatch

data class NLUConfig(
    val enable: Boolean? = null,
    val streamingBufferLength: Int? = null,
    val welcomeReply: List<String>? = null,
    val tools: ToolsConfig? = null,
    val rag: RagConfig? = null,
    val replyLanguage: String? = null,  // 回复语言
    val filler: FillerConfig? = null    // 填充句配置
)
