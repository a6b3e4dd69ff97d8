/*
 * Records one tool run: tool name, result text, optional custom data, duration in milliseconds and
 * optional call ID.
 */
package com.quasaro.dispatch

/**
 * 工具执行结果数据类
 */
data class NLUToolExecutionResult(
    val tool: String, // 工具名称
    val result: String, // 工具执行结果字符串
    val customData: Any? = null, // 工具执行后的个性化数据展示
    val executionDuration: Long, // 工具执行耗时（毫秒）
    val toolCallId: String? = null // 工具调用ID
) {
    /**
     * Sets toolCallId to null.
     */
    constructor(
        tool: String,
        result: String,
        customData: Any?,
        executionDuration: Long
    ) : this(tool, result, customData, executionDuration, null)
}
