package com.quasaro.dispatch

/**
 * Receives an event's arguments on the main thread; each event documents its own.
 */
fun interface EventListener {
    fun onEvent(vararg args: Any?)
}
