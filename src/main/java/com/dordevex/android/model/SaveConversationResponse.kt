package com.dordevex.android.model

/**
 * The id of the saved conversation, new or updated.
 */
data class SaveConversationResponse(val id: String)
