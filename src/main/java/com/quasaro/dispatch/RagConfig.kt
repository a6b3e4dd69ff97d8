/*
 * Bundles optional model, threshold, context-length, top-N, prompt and dialogue settings; each
 * defaults to null.
 */
package com.quasaro.dispatch

data class RagConfig(
    val model: LLMModel? = null,
    val threshold: Float? = null,
    val contextLength: Int? = null,
    val topN: Int? = null,
    val polishPrompt: String? = null,
    val dialogueConfig: DialogueConfig? = null
)
