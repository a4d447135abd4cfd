package com.dordevex.android.ui.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dordevex.android.ui.theme.BrandGreen
import com.dordevex.android.ui.theme.Card
import com.dordevex.android.ui.theme.Danger
import com.dordevex.android.ui.theme.Ink

private val SYMPTOM_CHIPS = listOf("头痛", "发热", "咳嗽", "失眠", "胃胀", "腰酸")

internal val PHOTO_KINDS = listOf("tongue", "face", "affected")

/**
 * 输入区：常见症状、附件、照片与问诊单入口、输入框和发送/停止。
 */
@Composable
internal fun ComposerArea(
    state: ChatUiState,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onRemoveAttachment: (Int) -> Unit,
    onShowContacts: () -> Unit,
    onPickPhoto: (String) -> Unit,
    onOpenIntake: () -> Unit,
    onInsertChip: (String) -> Unit,
) {
    Surface(color = Card) {
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SYMPTOM_CHIPS.forEach { chip ->
                    SuggestionChip(onClick = { onInsertChip(chip) }, label = { Text(chip) })
                }
            }
            if (state.attachments.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    state.attachments.forEachIndexed { index, attachment ->
                        val status = when {
                            attachment.uploading -> "上传中…"
                            attachment.error != null -> attachment.error
                            else -> "已就绪"
                        }
                        InputChip(
                            selected = false,
                            onClick = {},
                            label = {
                                Text(
                                    "${ChatViewModel.kindLabel(attachment.kind)} ${attachment.name}：$status",
                                    color = if (attachment.error != null) Danger else Ink,
                                )
                            },
                            trailingIcon = {
                                TextButton(onClick = { onRemoveAttachment(index) }) { Text("移除") }
                            },
                        )
                    }
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                PHOTO_KINDS.forEach { kind ->
                    TextButton(onClick = { onPickPhoto(kind) }) { Text("拍${ChatViewModel.kindLabel(kind)}", color = BrandGreen) }
                }
                TextButton(onClick = onOpenIntake) { Text("问诊单", color = BrandGreen) }
                if (state.contact != null) {
                    TextButton(onClick = onShowContacts) { Text("联系我们", color = BrandGreen) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = state.draft,
                    onValueChange = onDraftChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("描述您的症状…") },
                    maxLines = 4,
                )
                if (state.sending) {
                    Button(onClick = onStop, colors = ButtonDefaults.buttonColors(containerColor = Danger)) {
                        Text("停止")
                    }
                }
                Button(
                    onClick = onSend,
                    enabled = !state.sending && state.attachments.none { it.uploading },
                    colors = ButtonDefaults.buttonColors(containerColor = BrandGreen),
                ) { Text("发送") }
            }
        }
    }
}
