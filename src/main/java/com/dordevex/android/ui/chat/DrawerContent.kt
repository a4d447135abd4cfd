package com.dordevex.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordevex.android.APP_TITLE
import com.dordevex.android.ui.theme.BrandGreen
import com.dordevex.android.ui.theme.BrandGreenDark
import com.dordevex.android.ui.theme.Danger
import com.dordevex.android.ui.theme.Ink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Asks for the logout confirmation; the chat screen shows it while this is true. */
internal fun MutableState<Boolean>.requestLogout() {
    value = true
}

/**
 * 抽屉内容：新对话、历史对话、关于、账号入口。
 */
@Composable
internal fun DrawerContent(
    state: ChatUiState,
    onNewChat: () -> Unit,
    onSelectConversation: (String) -> Unit,
    onRequestDelete: (String) -> Unit,
    onOpenAbout: () -> Unit,
    onAccountAction: () -> Unit,
) {
    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
        Text(APP_TITLE, color = BrandGreenDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = onNewChat) { Text("＋ 新对话", color = BrandGreen) }
        HorizontalDivider()
        Text("历史对话", Modifier.padding(vertical = 8.dp), color = Ink, fontWeight = FontWeight.Bold)
        if (state.session == null) {
            Text("登录后可保存和查看历史对话", color = Ink, fontSize = 12.sp)
        } else if (state.history.isEmpty()) {
            Text("暂无历史对话", color = Ink, fontSize = 12.sp)
        }
        val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        state.history.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(
                    Modifier
                        .weight(1f)
                        .clickable(onClick = OpenConversationAction(onSelectConversation, item))
                        .padding(vertical = 6.dp),
                ) {
                    Text(item.title, color = Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(item.preview, color = Ink, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(timeFormat.format(Date((item.updatedAt * 1000).toLong())), color = BrandGreen, fontSize = 11.sp)
                }
                TextButton(onClick = DeleteConversationAction(onRequestDelete, item)) { Text("删除", color = Danger) }
            }
        }
        HorizontalDivider()
        if (state.about != null) {
            TextButton(onClick = onOpenAbout) { Text("关于我们", color = BrandGreen) }
        }
        TextButton(onClick = onAccountAction) {
            Text(
                state.session?.let { "${it.identifier} · 退出登录" } ?: "登录",
                color = BrandGreen,
            )
        }
    }
}
