package com.quasaro.dispatch

/**
 * An image item; data holds the image as the app passes it.
 */
data class ImageItem(
    override val type: String = "image",
    override val data: String,
    override val extend: Map<String, Any?>? = null
) : MessageItem()
