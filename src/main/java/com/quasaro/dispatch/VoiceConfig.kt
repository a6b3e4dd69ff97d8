package com.quasaro.dispatch

/**
 * A voice of TTS.
 */
class VoiceConfig
