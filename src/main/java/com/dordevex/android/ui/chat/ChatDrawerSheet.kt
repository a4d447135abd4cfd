/*
 * Renders the chat screen's modal drawer and maps each drawer action to a ChatViewModel call. New
 * chat, selecting a conversation, About and the account action each call the view model and then
 * close drawerState in the given scope. A delete request only stores the id in pendingDeleteId and
 * leaves the drawer open.
 */
package com.dordevex.android.ui.chat

import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChatDrawerSheet(
    viewModel: ChatViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    chatState: State<ChatUiState>,
    pendingDeleteId: MutableState<String?>,
    showLogoutConfirm: MutableState<Boolean>,
) {
    ModalDrawerSheet(modifier = Modifier.width(280.dp)) {
        // This snapshot feeds DrawerContent, but the account action rereads chatState.value when
        // clicked, so it checks the session as it is at that moment.
        val state = chatState.value
        DrawerContent(
            state = state,
            onNewChat = {
                viewModel.newConversation()
                scope.launch { drawerState.close() }
            },
            onSelectConversation = { id ->
                viewModel.openConversation(id)
                scope.launch { drawerState.close() }
            },
            onRequestDelete = { id -> pendingDeleteId.value = id },
            onOpenAbout = {
                viewModel.openAbout()
                scope.launch { drawerState.close() }
            },
            // Signed out: open login; signed in: ask before logging out
            onAccountAction = {
                if (chatState.value.session == null) {
                    viewModel.openLogin()
                } else {
                    showLogoutConfirm.requestLogout()
                }
                scope.launch { drawerState.close() }
            },
        )
    }
}
