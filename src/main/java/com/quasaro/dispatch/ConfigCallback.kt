package com.quasaro.dispatch

/**
 * The outcome of setConfig(), called on the main thread.
 */
interface ConfigCallback {
    fun onSuccess()
    fun onError(error: QuasaRoError)
}
