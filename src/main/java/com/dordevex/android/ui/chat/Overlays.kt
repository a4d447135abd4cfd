package com.dordevex.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordevex.android.model.AboutResponse
import com.dordevex.android.ui.theme.BrandGreen
import com.dordevex.android.ui.theme.BrandGreenDark
import com.dordevex.android.ui.theme.Card
import com.dordevex.android.ui.theme.Ink

/** 关于页：铺满屏幕，返回键或“返回”关闭。 */
@Composable
internal fun AboutPage(about: AboutResponse, onClose: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    Surface(Modifier.fillMaxSize(), color = Card) {
        Column {
            TextButton(onClick = onClose, modifier = Modifier.padding(8.dp)) { Text("← 返回", color = BrandGreen) }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(about.title, color = BrandGreenDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("${about.company} · ${about.location}", color = Ink)
                Text(about.tagline, color = BrandGreen, fontWeight = FontWeight.Bold)
                Text(about.summary, color = Ink)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                    about.highlights.forEach { highlight ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(highlight.value, color = BrandGreenDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text(highlight.label, color = Ink, fontSize = 12.sp)
                        }
                    }
                }
                about.bullets.forEach { Text("• $it", color = Ink) }
                Text("使命：${about.mission}", color = Ink)
                Text("愿景：${about.vision}", color = Ink)
                TextButton(onClick = { uriHandler.openUri(about.websiteUrl) }) {
                    Text(about.websiteLabel, color = BrandGreen)
                }
                Text(about.disclaimer, color = Ink, fontSize = 12.sp)
            }
        }
    }
}

/**
 * 问诊单：主要不适、持续时间、其他症状，以及照片工具；发送时合成一条消息。
 */
@Composable
internal fun IntakeSheet(
    onSendText: (String) -> Unit,
    onPhotoTool: (String) -> Unit,
    onClose: () -> Unit,
) {
    var complaint by rememberSaveable { mutableStateOf("") }
    var duration by rememberSaveable { mutableStateOf("") }
    var others by rememberSaveable { mutableStateOf("") }
    Surface(Modifier.fillMaxSize(), color = Card) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("问诊单", color = BrandGreenDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(complaint, { complaint = it }, Modifier.fillMaxWidth(), label = { Text("主要不适") })
            OutlinedTextField(duration, { duration = it }, Modifier.fillMaxWidth(), label = { Text("持续多久") })
            OutlinedTextField(others, { others = it }, Modifier.fillMaxWidth(), label = { Text("其他症状") })
            Row {
                PHOTO_KINDS.forEach { kind ->
                    TextButton(onClick = { onPhotoTool(kind) }) { Text("拍${ChatViewModel.kindLabel(kind)}", color = BrandGreen) }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onClose) { Text("取消", color = BrandGreen) }
                Button(
                    onClick = {
                        onSendText(
                            buildString {
                                append("【问诊单】\n主要不适：${complaint.trim()}")
                                if (duration.isNotBlank()) append("\n持续时间：${duration.trim()}")
                                if (others.isNotBlank()) append("\n其他症状：${others.trim()}")
                            }
                        )
                        onClose()
                    },
                    enabled = complaint.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandGreen),
                ) { Text("发送") }
            }
        }
    }
}
