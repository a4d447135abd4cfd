/*
 * A text callback that passes the chosen photo tool, together with the UI state and three mutable
 * state holders, to onPhotoTool.
 */
package com.dordevex.android.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PhotoToolHandler(
    private val state: State<ChatUiState>,
    private val pendingPhotoKind: MutableState<String?>,
    private val showPhotoNotice: MutableState<Boolean>,
    private val showPhotoSource: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The holders go in as MutableState rather than values, so onPhotoTool can write them.
        onPhotoTool(state, pendingPhotoKind, showPhotoNotice, showPhotoSource, text)
    }
}
