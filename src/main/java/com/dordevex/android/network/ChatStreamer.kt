/*
 * Contract that turns a chat request into a flow of ChatEvent values and offers a cancel call.
 */
package com.dordevex.android.network

import com.dordevex.android.model.ChatRequest

import kotlinx.coroutines.flow.Flow

interface ChatStreamer {
    fun stream(request: ChatRequest): Flow<ChatEvent>
    fun cancel()
}
