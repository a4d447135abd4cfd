/*
 * Wraps ChatViewModel.dismissAppUpdate as a function object for () -> Unit callbacks.
 */
package com.dordevex.android.ui.chat

internal class DismissAppUpdateAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissAppUpdate()
}
