/*
 * A composable ☰ text button, packaged as an object, that opens the navigation drawer on click by
 * launching drawerState.open() in the scope it was given.
 */
package com.dordevex.android.ui.chat

import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dordevex.android.ui.theme.BrandGreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenDrawerButton(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on scope and drawerState, remember keeps one lambda across recompositions, so
        // TextButton's onClick changes only when either key changes.
        val onClick: () -> Unit = remember(scope, drawerState) { { scope.launch { drawerState.open() } } }
        TextButton(
            onClick = onClick,
            content = { Text("☰", color = BrandGreen) },
        )
    }
}
