/*
 * Builds the Scaffold content that stacks the message area above the composer in one column inside
 * the Scaffold's inner padding. Callback objects wrapping the view model are remembered per
 * viewModel, so they keep their identity across recompositions. The MutableState flags belong to
 * the caller, and the composer sets them to open the contact sheet or the photo flow. Both areas
 * read uiState.value, so they recompose whenever the state changes.
 */
package com.dordevex.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordevex.android.ui.theme.appBackground

/**
 * Scaffold 的内容 lambda。把消息区和输入区两个区域放进一列，
 * 顶部对齐、横向左对齐；消息区 weight(1f) 充满剩余空间。
 */
internal fun chatScreenBodyLambda(
    viewModel: ChatViewModel,
    uiState: State<ChatUiState>,
    showContactSheet: MutableState<Boolean>,
    pendingPhotoKind: MutableState<String?>,
    showPhotoNotice: MutableState<Boolean>,
    showPhotoSource: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit = { innerPadding ->
    Column(
        Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(appBackground),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // weight(1f) lets ChatBody fill whatever height remains once ComposerArea has been
        // measured.
        ChatBody(
            uiState.value,
            remember(viewModel) { SendText(viewModel) },
            remember(viewModel) { RetryAction(viewModel) },
            remember(viewModel) { OpenIntakeAction(viewModel) },
            remember(viewModel) { OpenAboutAction(viewModel) },
            Modifier.weight(1.0f),
        )
        // The chip handler appends after a space when the draft is not blank: "hi" plus "x" gives
        // "hi x". A blank draft is replaced by the chip alone.
        ComposerArea(
            uiState.value,
            remember(viewModel) { UpdateDraftHandler(viewModel) },
            onSend = { viewModel.send() },
            remember(viewModel) { StopGenerationAction(viewModel) },
            remember(viewModel) { RemoveAttachmentHandler(viewModel) },
            onShowContacts = { showContactSheet.value = true },
            onPickPhoto = remember(uiState) {
                // This handler is re-created only when the uiState object changes. The flag
                // holders are captured at that time.
                PhotoToolHandler(uiState, pendingPhotoKind, showPhotoNotice, showPhotoSource)
            },
            remember(viewModel) { OpenIntakeMenuAction(viewModel) },
            onInsertChip = remember(uiState, viewModel) {
                { chip: String ->
                    viewModel.updateDraft(
                        if (uiState.value.draft.isNotBlank()) "${uiState.value.draft} $chip" else chip,
                    )
                }
            },
        )
    }
}
