package com.dordevex.android.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dordevex.android.ui.theme.appBackground
import kotlinx.coroutines.launch

/**
 * 聊天主界面：抽屉、顶栏、消息区与输入区，以及各个弹窗和覆盖页。
 * System back goes to [ChatViewModel.onBack]; [onLeave] runs when nothing is left to close.
 */
@Composable
fun ChatScreen(viewModel: ChatViewModel, onLeave: () -> Unit) {
    val chatState = viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showContactSheet = remember { mutableStateOf(false) }
    val pendingPhotoKind = remember { mutableStateOf<String?>(null) }
    val showPhotoNotice = remember { mutableStateOf(false) }
    val showPhotoSource = remember { mutableStateOf(false) }
    val photoTool = remember(chatState) {
        PhotoToolHandler(chatState, pendingPhotoKind, showPhotoNotice, showPhotoSource)
    }

    BackHandler {
        val before = viewModel.state.value
        if (!viewModel.onBack(drawerState.isOpen)) {
            onLeave()
        } else if (viewModel.state.value == before) {
            // onBack consumed the press without closing an overlay: it was the open drawer's.
            scope.launch { drawerState.close() }
        }
    }

    Box {
        ModalNavigationDrawer(
            drawerContent = {
                ChatDrawerSheet(viewModel, scope, drawerState, chatState, pendingDeleteId, showLogoutConfirm)
            },
            drawerState = drawerState,
        ) {
            Scaffold(
                topBar = { ChatTopBar(scope, drawerState, viewModel, chatState) },
                containerColor = appBackground,
                content = chatScreenBodyLambda(
                    viewModel,
                    chatState,
                    showContactSheet,
                    pendingPhotoKind,
                    showPhotoNotice,
                    showPhotoSource,
                ),
            )
        }
        val state = chatState.value
        if (state.showIntake) {
            IntakeSheet(remember(viewModel) { SendText(viewModel) }, photoTool, viewModel::dismissOverlay)
        }
        if (state.showAbout) state.about?.let { AboutPage(it, viewModel::dismissOverlay) }
    }

    val state = chatState.value
    if (state.showCloudConsent) CloudConsentDialog(viewModel)
    if (state.showLogin) LoginDialog(state, viewModel)
    if (showLogoutConfirm.value) LogoutConfirmDialog(showLogoutConfirm, viewModel)
    DeleteConfirmDialog(pendingDeleteId, viewModel)
    if (showPhotoNotice.value) PhotoNoticeDialog(viewModel, showPhotoNotice, pendingPhotoKind, showPhotoSource)
    PhotoSourcePicker(viewModel, pendingPhotoKind, showPhotoSource)
    if (showContactSheet.value) ContactSheet(state, showContactSheet)
    AppUpdateDialog(chatState, viewModel)
}
