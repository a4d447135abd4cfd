/*
 * Binds one conversation summary to an id callback, giving each history row a parameterless click
 * handler.
 */
package com.dordevex.android.ui.chat

import com.dordevex.android.model.ConversationSummary

/**
 * 点行打开某条历史对话：把该 id 回传给 onOpenConversation。
 */
internal class OpenConversationAction(
    private val onOpenConversation: (String) -> Unit,
    private val item: ConversationSummary,
) : () -> Unit {

    override operator fun invoke() {
        onOpenConversation(item.id)
    }
}
