package com.quasaro.dispatch

/**
 * The tools of NLU.
 */
class ToolsConfig
