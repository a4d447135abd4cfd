/*
 * A text callback that sends the given text through the view model.
 */
package com.dordevex.android.ui.chat

internal class SendText(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.send(text)
    }
}
