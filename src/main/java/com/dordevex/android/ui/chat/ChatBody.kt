package com.dordevex.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordevex.android.network.CaseHit
import com.dordevex.android.ui.components.MessageContent
import com.dordevex.android.ui.theme.BrandGreen
import com.dordevex.android.ui.theme.BrandGreenDark
import com.dordevex.android.ui.theme.Card
import com.dordevex.android.ui.theme.Danger
import com.dordevex.android.ui.theme.Ink

private val EXAMPLE_QUESTIONS = listOf(
    "最近总是失眠多梦，该怎么调理？",
    "头痛三天了，伴有低烧怎么办？",
    "饭后胃胀反酸是什么原因？",
)

private val UserBubble = Color(0xFFDCEFE4)
private val DangerBackground = Color(0xFFFDECEA)

/**
 * 消息区：按顺序显示消息、急症提醒、参考病例、作答模型和错误；没有消息时显示欢迎语。
 */
@Composable
internal fun ChatBody(
    state: ChatUiState,
    onSendText: (String) -> Unit,
    onRetry: () -> Unit,
    onOpenIntake: () -> Unit,
    onOpenAbout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    // Follows the reply as it grows and shows a new error; the welcome alone stays at the top.
    LaunchedEffect(state.messages.size, state.messages.lastOrNull()?.content?.length, state.error) {
        if (state.messages.isNotEmpty() || state.error != null) scroll.scrollTo(scroll.maxValue)
    }
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (state.messages.isEmpty()) {
            Welcome(state, onSendText, onOpenIntake, onOpenAbout)
        }
        state.messages.forEach { MessageBubble(it) }
        state.emergencyNotices.forEach { notice ->
            Text(
                "⚠ $notice",
                Modifier
                    .fillMaxWidth()
                    .background(DangerBackground, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                color = Danger,
                fontWeight = FontWeight.Bold,
            )
        }
        if (state.caseHits.isNotEmpty()) CaseHits(state.caseHits)
        state.lastBackend?.let { id ->
            val label = state.models.firstOrNull { it.id == id }?.label ?: id
            Text("作答模型：$label", color = BrandGreenDark, fontSize = 12.sp)
        }
        state.error?.let { error ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = Danger)
                if (state.retryAiMessage != null) {
                    TextButton(onClick = onRetry) { Text("重试", color = BrandGreen) }
                }
            }
        }
    }
}

@Composable
private fun Welcome(
    state: ChatUiState,
    onSendText: (String) -> Unit,
    onOpenIntake: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("您好，我是问诊助手", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("描述您的不适，我会给出健康建议。可以这样问：", color = Ink)
        EXAMPLE_QUESTIONS.forEach { question ->
            OutlinedButton(onClick = { onSendText(question) }) { Text(question, color = BrandGreenDark) }
        }
        Row {
            TextButton(onClick = onOpenIntake) { Text("填写问诊单", color = BrandGreen) }
            if (state.about != null) {
                TextButton(onClick = onOpenAbout) { Text("关于我们", color = BrandGreen) }
            }
        }
    }
}

@Composable
private fun MessageBubble(message: UiMessage) {
    val fromUser = message.role == "user"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(if (fromUser) UserBubble else Card, RoundedCornerShape(12.dp))
                .padding(10.dp),
        ) {
            MessageContent(message.content, plainText = fromUser)
            if (message.streaming) Text("▍正在回复…", color = BrandGreen, fontSize = 12.sp)
        }
    }
}

@Composable
private fun CaseHits(hits: List<CaseHit>) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Card, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("参考病例", color = BrandGreenDark, fontWeight = FontWeight.Bold)
        hits.forEach { hit ->
            Text("主诉：${hit.complaint}", color = Ink)
            Text("结论：${hit.conclusion}", color = Ink)
            Text("相似度 ${"%.0f".format(hit.score * 100)}%", color = BrandGreen, fontSize = 12.sp)
        }
    }
}
