package com.quasaro.dispatch

/**
 * One item of a conversation.user.append message: its type, its data and optional extras.
 */
abstract class MessageItem {
    abstract val type: String
    abstract val data: String
    abstract val extend: Map<String, Any?>?
}
