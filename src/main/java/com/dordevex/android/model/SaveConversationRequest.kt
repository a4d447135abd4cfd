/*
 * Request body that saves a conversation's messages; the conversation id may be null and is
 * serialized by Gson under the key conversation_id.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

data class SaveConversationRequest(
    val token: String,
    @SerializedName("conversation_id") val conversationId: String?,
    val title: String,
    val backend: String,
    val messages: List<ChatMessage>,
)
