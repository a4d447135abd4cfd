package com.dordevex.android.ui.chat

/** 登录态：后端 token + user_id + identifier。 */
data class UserSession(
    val token: String,
    val userId: String,
    val identifier: String,
)
