package com.quasaro.dispatch

/**
 * 文本消息项
 */
data class TextItem(
    override val type: String = "text",
    override val data: String,
    override val extend: Map<String, Any?>? = null
) : MessageItem()
