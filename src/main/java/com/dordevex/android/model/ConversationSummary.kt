/*
 * One row of the conversation history list, with its preview text and updated_at held as a Double.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

data class ConversationSummary(
    val id: String,
    val title: String = "",
    val preview: String = "",
    @SerializedName("updated_at")
    val updatedAt: Double = 0.0,
)
