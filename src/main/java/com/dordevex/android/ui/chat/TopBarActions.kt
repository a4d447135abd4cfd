/*
 * Renders the top bar's model menu and the cloud-consent dialog, both passing the user's choices
 * to ChatViewModel; the menu reads everything from the given ChatUiState and keeps only its own
 * open flag.
 */
package com.dordevex.android.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.dordevex.android.ui.theme.BrandGreen

/**
 * 顶栏操作：一个菜单，选择作答模型（不可用的只显示、不可选），以及知识库（RAG）开关。
 */
@Composable
internal fun TopBarActions(state: ChatUiState, viewModel: ChatViewModel) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            // Shows the label of the model whose id matches selectedBackend, falling back to a
            // generic word when none matches, such as while models is empty.
            Text(
                (state.models.firstOrNull { it.id == state.selectedBackend }?.label ?: "模型") + " ▾",
                color = BrandGreen,
                fontSize = 13.sp,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            state.models.forEach { model ->
                DropdownMenuItem(
                    text = {
                        Text(
                            when {
                                !model.available -> "${model.label}（不可用）"
                                model.id == state.selectedBackend -> "✓ ${model.label}"
                                else -> model.label
                            },
                        )
                    },
                    onClick = {
                        expanded = false
                        viewModel.selectBackend(model.id)
                    },
                    enabled = model.available,
                )
            }
            HorizontalDivider()
            // Tapping the row flips useRag and closes the menu; tapping the switch passes its new
            // value straight to setUseRag and leaves the menu open.
            DropdownMenuItem(
                text = { Text("知识库检索") },
                onClick = {
                    expanded = false
                    viewModel.setUseRag(!state.useRag)
                },
                trailingIcon = { Switch(checked = state.useRag, onCheckedChange = viewModel::setUseRag) },
            )
        }
    }
}

/** 选择云端模型前的授权：同意后记住，不再询问。 */
@Composable
internal fun CloudConsentDialog(viewModel: ChatViewModel) {
    // Dismissing the dialog counts as a refusal, so it calls the same handler as the refuse
    // button.
    AlertDialog(
        onDismissRequest = viewModel::rejectCloudBackend,
        title = { Text("使用云端模型") },
        text = { Text("所选模型后端会把本次对话内容发送到云端服务处理。是否同意？") },
        confirmButton = { TextButton(onClick = viewModel::acceptCloudBackend) { Text("同意") } },
        dismissButton = { TextButton(onClick = viewModel::rejectCloudBackend) { Text("不同意") } },
    )
}
