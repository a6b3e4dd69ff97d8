package com.quasaro.dispatch

/**
 * The outcome of connect() or reconnect(), called on the main thread.
 */
interface ConnectionCallback {
    fun onSuccess()
    fun onError(error: QuasaRoError)
}
