/*
 * A text callback that passes each draft edit to updateDraft.
 */
package com.dordevex.android.ui.chat

internal class UpdateDraftHandler(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateDraft(text)
    }
}
