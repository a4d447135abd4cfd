/*
 * Composable actions slot for a top bar that composes TopBarActions with the current state.
 */
package com.dordevex.android.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TopBarActionsSlot(
    private val viewModel: ChatViewModel,
    private val state: State<ChatUiState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading state.value during composition here makes the slot recompose whenever
        // ChatUiState changes.
        TopBarActions(state.value, viewModel)
    }
}
