package com.dordevex.android.model

/**
 * Body of a logout call; the server ends this token.
 */
data class LogoutRequest(val token: String)
