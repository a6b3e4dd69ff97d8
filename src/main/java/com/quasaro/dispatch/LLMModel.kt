package com.quasaro.dispatch

/**
 * The model that RAG uses.
 */
class LLMModel
