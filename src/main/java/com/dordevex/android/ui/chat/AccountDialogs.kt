package com.dordevex.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dordevex.android.ui.theme.Danger

/** 登录弹窗：账号、密码，显示服务器返回的错误。 */
@Composable
internal fun LoginDialog(state: ChatUiState, viewModel: ChatViewModel) {
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = viewModel::dismissOverlay,
        title = { Text("账号登录") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(identifier, { identifier = it }, label = { Text("手机号/账号") }, singleLine = true)
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                state.loginError?.let { Text(it, color = Danger) }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.login(identifier, password) }) { Text("登录") } },
        dismissButton = { TextButton(onClick = viewModel::dismissOverlay) { Text("取消") } },
    )
}

@Composable
internal fun LogoutConfirmDialog(showLogoutConfirm: MutableState<Boolean>, viewModel: ChatViewModel) {
    AlertDialog(
        onDismissRequest = { showLogoutConfirm.value = false },
        title = { Text("退出登录") },
        text = { Text("确定要退出登录吗？") },
        confirmButton = {
            TextButton(onClick = {
                showLogoutConfirm.value = false
                viewModel.logout()
            }) { Text("退出") }
        },
        dismissButton = { TextButton(onClick = { showLogoutConfirm.value = false }) { Text("取消") } },
    )
}

@Composable
internal fun DeleteConfirmDialog(pendingDeleteId: MutableState<String?>, viewModel: ChatViewModel) {
    val id = pendingDeleteId.value ?: return
    AlertDialog(
        onDismissRequest = { pendingDeleteId.value = null },
        title = { Text("删除对话") },
        text = { Text("删除后无法恢复，确定删除这条对话吗？") },
        confirmButton = {
            TextButton(onClick = {
                pendingDeleteId.value = null
                viewModel.deleteConversation(id)
            }) { Text("删除", color = Danger) }
        },
        dismissButton = { TextButton(onClick = { pendingDeleteId.value = null }) { Text("取消") } },
    )
}
