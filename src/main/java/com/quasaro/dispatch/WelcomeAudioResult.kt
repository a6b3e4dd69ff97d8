package com.quasaro.dispatch

/**
 * The welcome reply's audio, as Base64.
 */
data class WelcomeAudioResult(
    val data: String,
    val audioEncoding: String?
)
