/*
 * Callback that removes the attachment at the given index through the view model.
 */
package com.dordevex.android.ui.chat

internal class RemoveAttachmentHandler(
    private val viewModel: ChatViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.removeAttachment(index)
    }
}
