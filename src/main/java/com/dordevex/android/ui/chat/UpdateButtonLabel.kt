/*
 * Shows the update button's text in BrandGreenDark, switching to a downloading label while
 * chatState reports appUpdateDownloading as true.
 */
package com.dordevex.android.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dordevex.android.ui.theme.BrandGreenDark

@Composable
fun RowScope.UpdateButtonLabel(chatState: State<ChatUiState>) {
    Text(
        text = if (chatState.value.appUpdateDownloading) "下载中…" else "立即更新",
        color = BrandGreenDark,
    )
}
