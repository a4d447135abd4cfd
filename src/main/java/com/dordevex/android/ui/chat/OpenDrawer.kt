/*
 * Suspends until drawerState finishes opening; private, so only callable within this file.
 */
package com.dordevex.android.ui.chat

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
