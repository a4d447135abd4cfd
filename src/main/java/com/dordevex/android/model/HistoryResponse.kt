/*
 * Holds the list of conversation summaries found under the JSON key conversations.
 */
package com.dordevex.android.model

data class HistoryResponse(
    val conversations: List<ConversationSummary>,
)
