package com.dordevex.android.data

import com.dordevex.android.FIXED_BASE_URL

/**
 * Snapshot of persisted settings; defaults give the fixed base URL, empty token, user, identifier
 * and draft, and both flags false.
 */
data class AppPrefs(
    val baseUrl: String = FIXED_BASE_URL,
    val token: String = "",
    val userId: String = "",
    val identifier: String = "",
    val cloudConsent: Boolean = false,
    val photoNoticeSeen: Boolean = false,
    val draft: String = "",
)
