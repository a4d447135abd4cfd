/*
 * A no-argument callback that asks the view model to open About.
 */
package com.dordevex.android.ui.chat

internal class OpenAboutAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openAbout()
    }
}
