/*
 * Pairs start and end integers; nothing here checks that start precedes end.
 */
package com.quasaro.dispatch

data class ReplacePosition(
    val start: Int,
    val end: Int
)
