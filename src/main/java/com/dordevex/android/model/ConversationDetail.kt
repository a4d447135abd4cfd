/*
 * One conversation with its full message list; title and backend default to empty strings.
 */
package com.dordevex.android.model

data class ConversationDetail(
    val id: String,
    val title: String = "",
    val backend: String = "",
    val messages: List<ChatMessage>,
)
