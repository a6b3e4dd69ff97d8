/*
 * Describes a revocation; cid is non-null, while sid and source may be null.
 */
package com.quasaro.dispatch

data class STTRevocationEvent(
    val sid: String?,
    val cid: String,
    val source: String?
)
