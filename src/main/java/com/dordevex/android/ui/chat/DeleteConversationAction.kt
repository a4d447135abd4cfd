/*
 * Zero-argument callback bound to one conversation summary, so a history row can use a plain () ->
 * Unit.
 */
package com.dordevex.android.ui.chat

import com.dordevex.android.model.ConversationSummary

/**
 * 删除某条历史对话：把该 id 回传给 onDelete。
 */
internal class DeleteConversationAction(
    private val onDelete: (String) -> Unit,
    private val item: ConversationSummary,
) : () -> Unit {

    override operator fun invoke() {
        onDelete(item.id)
    }
}
