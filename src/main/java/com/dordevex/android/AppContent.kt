package com.dordevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable that shows only the app title as plain text.
 */
@Composable
fun AppContent() {
    Text(APP_TITLE)
}
