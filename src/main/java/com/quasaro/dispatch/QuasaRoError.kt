package com.quasaro.dispatch

/**
 * An error from the server or the connection; sid and cid are set when known.
 */
data class QuasaRoError(
    val sid: String? = null,
    val cid: String? = null,
    val code: Int,
    val message: String
)
