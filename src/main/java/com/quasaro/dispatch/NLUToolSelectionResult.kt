/*
 * Records the selected tool, its arguments, selection time in milliseconds and an optional call
 * ID.
 */
package com.quasaro.dispatch

/**
 * 工具选择结果数据类
 */
data class NLUToolSelectionResult(
    val tool: String, // 选中的工具名称
    val toolArgs: Map<String, Any>, // 工具参数
    val toolSelectedDuration: Long, // 工具选择耗时（毫秒）
    val toolCallId: String? = null // 工具调用ID
) {
    /**
     * Sets toolCallId to null.
     */
    constructor(
        tool: String,
        toolArgs: Map<String, Any>,
        toolSelectedDuration: Long
    ) : this(tool, toolArgs, toolSelectedDuration, null)
}
