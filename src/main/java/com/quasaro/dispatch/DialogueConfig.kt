package com.quasaro.dispatch

/**
 * Dialogue settings of RAG.
 */
class DialogueConfig
