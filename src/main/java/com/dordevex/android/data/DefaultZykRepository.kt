/*
 * Implements the repository by sending every call through a REST client and an SSE chat streamer,
 * both built by injected factories for a normalized base URL and cached until that URL changes.
 * Each suspend call resolves its clients through clientsFor and runs inside mapErrors, which turns
 * HTTP 401 into AuthExpiredException and other HTTP failures into IOException carrying the
 * server's detail text or a status-code message. Chat returns streamed events as a Flow and
 * rewraps stream failures into the same exception types. The cached clients are shared mutable
 * state that only clientsFor replaces, under its lock.
 */
package com.dordevex.android.data

import com.google.gson.Gson
import com.dordevex.android.model.AboutResponse
import com.dordevex.android.model.AppVersionResponse
import com.dordevex.android.model.ChatRequest
import com.dordevex.android.model.ContactResponse
import com.dordevex.android.model.ConversationDetail
import com.dordevex.android.model.ConversationSummary
import com.dordevex.android.model.HealthResponse
import com.dordevex.android.model.LoginRequest
import com.dordevex.android.model.LoginResponse
import com.dordevex.android.model.LogoutRequest
import com.dordevex.android.model.ModelsResponse
import com.dordevex.android.model.SaveConversationRequest
import com.dordevex.android.model.UploadResponse
import com.dordevex.android.model.normalizeBaseUrl
import com.dordevex.android.network.ChatEvent
import com.dordevex.android.network.ChatSseException
import com.dordevex.android.network.ChatStreamer
import com.dordevex.android.network.RestApi
import com.dordevex.android.network.SseParseException
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class DefaultZykRepository(
    private val createRestApi: (String) -> RestApi,
    private val createChatSseClient: (String) -> ChatStreamer,
    private val gson: Gson = Gson(),
) : ZykRepository {

    /**
     * The cached clients and the URL they were built for are replaced together in clientsFor, and
     * all stay null until its first call.
     */
    private var restApi: RestApi? = null
    private var chatClient: ChatStreamer? = null
    private var cachedBaseUrl: String? = null

    override suspend fun health(baseUrl: String): HealthResponse =
        mapErrors { clientsFor(baseUrl).api.health() }

    override suspend fun models(baseUrl: String): ModelsResponse =
        mapErrors { clientsFor(baseUrl).api.models() }

    override suspend fun contact(baseUrl: String): ContactResponse =
        mapErrors { clientsFor(baseUrl).api.contact() }

    override suspend fun about(baseUrl: String): AboutResponse =
        mapErrors { clientsFor(baseUrl).api.about() }

    override suspend fun appVersion(baseUrl: String): AppVersionResponse =
        mapErrors { clientsFor(baseUrl).api.appVersion() }

    override suspend fun login(baseUrl: String, identifier: String, password: String): LoginResponse =
        mapErrors { clientsFor(baseUrl).api.login(LoginRequest(identifier, password)) }

    override suspend fun logout(baseUrl: String, token: String): Unit = mapErrors {
        clientsFor(baseUrl).api.logout(LogoutRequest(token))
    }

    override suspend fun history(baseUrl: String, token: String): List<ConversationSummary> =
        mapErrors { clientsFor(baseUrl).api.history(token).conversations }

    override suspend fun conversation(baseUrl: String, token: String, id: String): ConversationDetail =
        mapErrors { clientsFor(baseUrl).api.conversation(id, token) }

    override suspend fun save(baseUrl: String, request: SaveConversationRequest): String =
        mapErrors { clientsFor(baseUrl).api.save(request).id }

    override suspend fun delete(baseUrl: String, token: String, id: String): Unit = mapErrors {
        clientsFor(baseUrl).api.delete(id, token)
    }

    override suspend fun upload(
        baseUrl: String,
        kind: String,
        name: String,
        bytes: ByteArray,
        mime: String,
    ): UploadResponse = mapErrors {
        val part = MultipartBody.Part.createFormData(
            "file",
            name,
            bytes.toRequestBody(mime.toMediaType()),
        )
        clientsFor(baseUrl).api.upload(kind, part)
    }

    /**
     * The streamer is resolved only when the flow is collected, so a base URL change between
     * calling chat and collecting decides which server is used.
     */
    override fun chat(baseUrl: String, request: ChatRequest): Flow<ChatEvent> = flow {
        val streamer = clientsFor(baseUrl).chat
        streamer.stream(request).collect { event -> emit(event) }
    }.catch { throwable -> throw wrapChatFailure(throwable) }

    /**
     * Cancels whichever streamer was built last, and does nothing before clientsFor has run.
     */
    override fun cancelChat() {
        chatClient?.cancel()
    }

    // Rebuilds both clients whenever the normalized base URL changes, cancelling any running chat.
    @Synchronized
    internal fun clientsFor(baseUrl: String): Clients {
        val normalized = normalizeBaseUrl(baseUrl)
        // The null checks force a build on first use; two inputs that normalize to the same string
        // share one pair of clients.
        if (cachedBaseUrl != normalized || restApi == null || chatClient == null) {
            // The old streamer is cancelled before being dropped, so a chat against the previous
            // server does not keep running with no reference left to cancel it.
            chatClient?.cancel()
            cachedBaseUrl = normalized
            restApi = createRestApi(normalized)
            chatClient = createChatSseClient(normalized)
        }
        // Both fields are non-null here because they were either just assigned or checked above
        // while holding the lock.
        return Clients(restApi!!, chatClient!!)
    }

    private suspend fun <T> mapErrors(block: suspend () -> T): T = try {
        block()
    } catch (error: AuthExpiredException) {
        throw error
    } catch (error: HttpException) {
        // For example, a 401 becomes AuthExpiredException, while a 500 becomes an IOException.
        if (error.code() == 401) {
            throw AuthExpiredException()
        }
        throw IOException(httpErrorMessage(error), error)
    }

    private fun httpErrorMessage(error: HttpException): String {
        val body = error.response()?.errorBody()?.string()
        val detail = body?.let {
            // For example, a body of {"detail":"bad id"} yields "bad id"; a non-JSON body makes
            // fromJson throw, runCatching turns that into null, and the message falls back to the
            // status code.
            runCatching { gson.fromJson(it, HttpErrorBody::class.java).detail }.getOrNull()
        }
        return detail?.takeIf { it.isNotBlank() } ?: "请求失败（HTTP ${error.code()}）"
    }

    /**
     * Parse and SSE errors become IOException with their own message when present and the original
     * as cause, so callers handle chat and REST failures with the same types.
     */
    private fun wrapChatFailure(error: Throwable): Throwable = when (error) {
        is AuthExpiredException -> error
        is SseParseException -> IOException(
            error.message ?: "服务器返回的事件无法解析，请重试。",
            error,
        )
        is ChatSseException -> IOException(
            error.message ?: "网络请求失败，请检查网络后重试",
            error,
        )
        else -> error
    }

    /**
     * Returned as one value so that a caller uses an api and a streamer taken from the same cached
     * snapshot.
     */
    internal data class Clients(
        val api: RestApi,
        val chat: ChatStreamer,
    )

    /**
     * Only the detail field of an error JSON body is read, and any other fields are ignored.
     */
    private data class HttpErrorBody(
        val detail: String? = null,
    )
}
