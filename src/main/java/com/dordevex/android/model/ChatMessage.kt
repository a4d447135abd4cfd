/*
 * Holds one chat turn as a role and its text content.
 */
package com.dordevex.android.model

data class ChatMessage(
    val role: String,
    val content: String,
)
