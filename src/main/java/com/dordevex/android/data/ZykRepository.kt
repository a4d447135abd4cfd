/*
 * Declares the backend operations the app needs: sign-in and sign-out, server health and model
 * list, saved conversation history, streamed chat, file upload and informational pages. Each call
 * takes the server base URL as an argument, so one implementation can serve whichever server the
 * caller picks. Calls on a user's own data take a token. Chat returns its events as a Flow, and
 * cancelChat takes no argument, so it must act on whatever chat the implementation has in
 * progress.
 */
package com.dordevex.android.data

import com.dordevex.android.model.AboutResponse
import com.dordevex.android.model.AppVersionResponse
import com.dordevex.android.model.ChatRequest
import com.dordevex.android.model.ContactResponse
import com.dordevex.android.model.ConversationDetail
import com.dordevex.android.model.ConversationSummary
import com.dordevex.android.model.HealthResponse
import com.dordevex.android.model.LoginResponse
import com.dordevex.android.model.ModelsResponse
import com.dordevex.android.model.SaveConversationRequest
import com.dordevex.android.model.UploadResponse
import com.dordevex.android.network.ChatEvent
import kotlinx.coroutines.flow.Flow

interface ZykRepository {
    suspend fun login(
        baseUrl: String,
        identifier: String,
        password: String,
    ): LoginResponse

    suspend fun logout(
        baseUrl: String,
        token: String,
    )

    suspend fun health(baseUrl: String): HealthResponse

    suspend fun models(baseUrl: String): ModelsResponse

    suspend fun history(
        baseUrl: String,
        token: String,
    ): List<ConversationSummary>

    suspend fun conversation(
        baseUrl: String,
        token: String,
        id: String,
    ): ConversationDetail

    suspend fun save(
        baseUrl: String,
        request: SaveConversationRequest,
    ): String

    suspend fun delete(
        baseUrl: String,
        token: String,
        id: String,
    )

    fun chat(
        baseUrl: String,
        request: ChatRequest,
    ): Flow<ChatEvent>

    fun cancelChat()

    /**
     * The whole file is passed in memory as a byte array, with kind, name and mime describing it
     * to the server.
     */
    suspend fun upload(
        baseUrl: String,
        kind: String,
        name: String,
        bytes: ByteArray,
        mime: String,
    ): UploadResponse

    suspend fun appVersion(baseUrl: String): AppVersionResponse

    suspend fun about(baseUrl: String): AboutResponse

    suspend fun contact(baseUrl: String): ContactResponse
}
