/*
 * Draws the chat screen's top app bar with a fixed bold title, a ☰ button that slides the
 * navigation drawer open, and the action buttons that TopBarActions builds from the current
 * ChatUiState, in card and brand colors.
 */
package com.dordevex.android.ui.chat

import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.dordevex.android.ui.theme.BrandGreen
import com.dordevex.android.ui.theme.BrandGreenDark
import com.dordevex.android.ui.theme.Card
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 顶栏：标题 + 抽屉按钮 + 操作按钮。 */
@Composable
internal fun ChatTopBar(
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: ChatViewModel,
    state: State<ChatUiState>,
) {
    TopAppBar(
        title = { Text("问诊助手", fontWeight = FontWeight.Bold) },
        navigationIcon = {
            TextButton(onClick = { scope.launch { drawerState.open() } }) { Text("☰", color = BrandGreen) }
        },
        actions = { TopBarActions(state.value, viewModel) },
        colors =
            TopAppBarDefaults.topAppBarColors(
                containerColor = Card,
                titleContentColor = BrandGreenDark,
            ),
    )
}
