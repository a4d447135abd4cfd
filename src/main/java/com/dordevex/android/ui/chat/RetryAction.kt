/*
 * A no-argument callback that asks the view model to retry.
 */
package com.dordevex.android.ui.chat

internal class RetryAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
