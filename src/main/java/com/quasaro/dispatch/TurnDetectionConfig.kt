package com.quasaro.dispatch

/**
 * Turn detection of STT.
 */
class TurnDetectionConfig
