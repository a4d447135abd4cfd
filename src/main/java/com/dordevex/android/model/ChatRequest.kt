/*
 * Chat request body: the new message, earlier turns as history, an optional backend name and the
 * use_rag flag.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

data class ChatRequest(
    val message: String,
    val history: List<ChatMessage>,
    val backend: String?,
    @SerializedName("use_rag")
    val useRag: Boolean,
)
