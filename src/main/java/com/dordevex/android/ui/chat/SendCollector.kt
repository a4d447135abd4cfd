package com.dordevex.android.ui.chat

import com.dordevex.android.model.stripStageDirections
import com.dordevex.android.network.ChatEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 把后端流式事件折进同一次 send；generation 已变（有更新的发送）时忽略旧事件。 */
internal class SendCollector(
    private val generation: Long,
    private val viewModel: ChatViewModel,
) : FlowCollector<ChatEvent> {
    /** The raw streamed reply and the server's error message, read once the stream ends. */
    var assistantText = ""
    var streamError: String? = null

    override suspend fun emit(event: ChatEvent) {
        // Events from a superseded send are dropped, so a newer send's reply is never overwritten
        // by an older stream.
        if (generation != viewModel.sendGeneration) return
        when (event) {
            is ChatEvent.Token -> {
                // The raw text is kept, so whitespace at a token's end survives the trim.
                assistantText += event.content
                // 去舞台指示（如（笑）/（动作））。
                val visible = stripStageDirections(assistantText)
                // The whole accumulated text is re-stripped on each token, so a direction split
                // across tokens is still removed.
                viewModel._state.update { s ->
                    s.copy(messages = viewModel.updateLastAssistant(s.messages) { m ->
                        m.copy(content = visible, streaming = true, completed = false)
                    })
                }
            }
            is ChatEvent.Backend -> {
                // A blank backend name leaves lastBackend unchanged.
                if (event.backend.isNotBlank()) viewModel._state.update { it.copy(lastBackend = event.backend) }
            }
            is ChatEvent.Emergency ->
                viewModel._state.update { it.copy(emergencyNotices = it.emergencyNotices + event.message) }
            is ChatEvent.Cases -> viewModel._state.update { it.copy(caseHits = event.hits) }
            is ChatEvent.Error -> streamError = event.message
            ChatEvent.Done -> Unit
        }
    }
}
