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
        // weight(1f) gives the message area all the height the composer leaves, so the composer
        // stays at the bottom.
        ChatBody(
            uiState.value,
            remember(viewModel) { ChatScreenRef1(viewModel) },
            remember(viewModel) { ChatScreenRef2(viewModel) },
            remember(viewModel) { ChatScreenRef3(viewModel) },
            remember(viewModel) { ChatScreenRef4(viewModel) },
            Modifier.weight(1.0f),
        )
        // A chip is appended to a non-blank draft after one space ("hi" plus "ok" gives "hi ok");
        // a blank draft becomes just the chip.
        ComposerArea(
            uiState.value,
            remember(viewModel) { ChatScreenRef5(viewModel) },
            onSend = { viewModel.send() },
            remember(viewModel) { ChatScreenRef7(viewModel) },
            remember(viewModel) { ChatScreenRef8(viewModel) },
            onShowContacts = { showContactSheet.value = true },
            onPickPhoto = fun(kind: String) {
                // Stored before either dialog opens, so the notice's confirm button can still read
                // the chosen kind.
                pendingPhotoKind.value = kind
                // Users who acknowledged go straight to the source picker; others see the notice
                // first, and its confirm button resumes with the stored kind.
                if (uiState.value.aiProcessingNoticeAcknowledged) {
                    showPhotoSource.value = true
                } else {
                    showPhotoNotice.value = true
                }
            },
            remember(viewModel) { ChatScreenRef11(viewModel) },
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
