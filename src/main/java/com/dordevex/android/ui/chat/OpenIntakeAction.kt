/*
 * A no-argument callback that forwards to the view model's openIntake.
 */
package com.dordevex.android.ui.chat

internal class OpenIntakeAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openIntake()
    }
}
