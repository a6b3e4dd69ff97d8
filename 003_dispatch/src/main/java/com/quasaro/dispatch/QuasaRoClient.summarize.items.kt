package com.quasaro.dispatch

// Renders one summary item as a short label; unknown or malformed items become "?".
private object SummaryItemFormatter : (Any?) -> CharSequence {
    override fun invoke(item: Any?): CharSequence {
        // Non-map items cast to null, so the type lookup fails and they render as "?".
        val m = item as? Map<*, *>
        return when (m?.get("type") as? String) {
            "text" -> "text=\"${m?.get("data")}\""
            "audio" -> "audio"
            "image" -> "image"
            else -> "?"
        }
    }
}
