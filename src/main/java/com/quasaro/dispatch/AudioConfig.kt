package com.quasaro.dispatch

/**
 * The audio format of STT.
 */
class AudioConfig
