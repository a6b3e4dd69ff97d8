package com.quasaro.dispatch

/**
 * An audio item; data holds the audio as Base64.
 */
data class AudioItem(
    override val type: String = "audio",
    override val data: String,
    override val extend: Map<String, Any?>? = null
) : MessageItem()
