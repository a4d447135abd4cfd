/*
 * Menu callback forwarding to openIntake, doing exactly what OpenIntakeAction does.
 */
package com.dordevex.android.ui.chat

internal class OpenIntakeMenuAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openIntake()
    }
}
