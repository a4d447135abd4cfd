/*
 * A no-argument callback that tells the view model to stop generation.
 */
package com.dordevex.android.ui.chat

internal class StopGenerationAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.stopGeneration()
    }
}
