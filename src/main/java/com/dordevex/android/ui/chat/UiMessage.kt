package com.dordevex.android.ui.chat

/** UI 消息。streaming 动效与 completed 标记。 */
data class UiMessage(
    val role: String,
    val content: String,
    val streaming: Boolean = false,
    /** 该消息是否已完成；默认 true，流式输出中的助手消息为 false。 */
    val completed: Boolean = true,
)
