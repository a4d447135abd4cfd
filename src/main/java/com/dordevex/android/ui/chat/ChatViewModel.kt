/*
 * Drives a chat screen by holding one immutable UI state in a flow and replacing it through
 * copy-based updates from user actions and repository calls. Startup loads saved preferences once,
 * then fetches models, contact and about info, history and a possible app update. A send adds a
 * user message and an empty streaming assistant placeholder, streams the reply through a
 * collector, then either keeps the reply and saves the conversation or rolls both messages back
 * into the draft. A generation counter, bumped by every stop, reset or conversation switch, lets a
 * send that finishes late skip its final step. An expired login anywhere clears the session and
 * conversation and opens the login overlay.
 */
package com.dordevex.android.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordevex.android.data.AppPrefs
import com.dordevex.android.data.AuthExpiredException
import com.dordevex.android.data.PrefsStore
import com.dordevex.android.data.ZykRepository
import com.dordevex.android.model.ChatMessage
import com.dordevex.android.model.ChatRequest
import com.dordevex.android.model.SaveConversationRequest
import com.dordevex.android.model.absoluteMediaUrl
import com.dordevex.android.model.isNewerAppVersion
import com.dordevex.android.model.stripStageDirections
import com.dordevex.android.update.AppUpdateInstaller
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val repository: ZykRepository,
    private val prefsStore: PrefsStore,
    private val localVersionCode: Int = Int.MAX_VALUE,
    private val updateInstaller: AppUpdateInstaller? = null
) : ViewModel() {
    /**
     * The single source of truth for the screen; every method changes it with update and copy so
     * concurrent coroutines apply changes atomically instead of overwriting each other.
     */
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    /**
     * Handle to the running send coroutine, kept so stop, reset and conversation switches can
     * cancel it.
     */
    private var sendJob: Job? = null
    /**
     * Counts sends and interruptions; a send captures the value at start and finalizes only if it
     * is still current, so a stop or reset in between makes its result be ignored.
     */
    internal var sendGeneration = 0L

    init {
        viewModelScope.launch {
            // Only the first emitted snapshot is read; later preference changes are not observed
            // here.
            val prefs = prefsStore.prefs.first()
            _state.update {
                it.copy(
                    baseUrl = prefs.baseUrl,
                    draft = prefs.draft,
                    session = prefs.toSession(),
                    cloudConsent = prefs.cloudConsent,
                    photoNoticeSeen = prefs.photoNoticeSeen
                )
            }
            // Runs after the saved session is in state, because the history fetch inside needs its
            // token; the update check waits until the refresh finishes.
            refreshModelsAndHistory()
            checkAppUpdate()
        }
    }

    fun updateDraft(value: String) {
        // The state changes at once for the text field, while the preference write happens in the
        // background.
        _state.update { it.copy(draft = value) }
        viewModelScope.launch { prefsStore.setDraft(value) }
    }

    fun acknowledgePhotoNotice() {
        _state.update { it.copy(photoNoticeSeen = true) }
        viewModelScope.launch { prefsStore.setPhotoNoticeSeen(true) }
    }

    fun removeAttachment(index: Int) {
        _state.update {
            // An out-of-range index leaves the state untouched rather than throwing.
            if (index < 0 || index >= it.attachments.size) it
            else it.copy(attachments = it.attachments.toMutableList().apply { removeAt(index) })
        }
    }

    fun send(message: String = _state.value.draft) {
        val text = message.trim()
        val current = _state.value
        // Any attachment still uploading blocks the whole send, so its URL is never skipped by
        // accident.
        if (current.attachments.any { it.uploading }) return
        // Failed or URL-less attachments are left out of the message and are discarded when
        // attachments are cleared below.
        val readyAtt = current.attachments.filter { !it.uploading && it.error == null && !it.url.isNullOrBlank() }
        // Sending needs text or at least one ready attachment, and only one send may run at a
        // time.
        if ((text.isEmpty() && readyAtt.isEmpty()) || current.sending) return
        val aiContent = buildAiMessage(text, readyAtt)
        // Built from the state before the new user message is added, so it holds up to the 12
        // latest completed user or assistant turns and never the message being sent, which goes
        // separately as aiContent.
        val history = current.messages
            .filter { it.completed && (it.role == "user" || it.role == "assistant") }
            .takeLast(12)
            .map { ChatMessage(it.role, it.content) }

        // The user message stores aiContent, including any attachment note, so later history and
        // saves carry that note too.
        _state.update {
            it.copy(
                messages = it.messages + UiMessage("user", aiContent, completed = true) +
                    UiMessage("assistant", "", streaming = true, completed = false),
                draft = "",
                sending = true,
                lastBackend = null,
                error = null,
                retryAiMessage = null,
                caseHits = emptyList(),
                emergencyNotices = emptyList(),
                attachments = emptyList()
            )
        }
        viewModelScope.launch { prefsStore.setDraft("") }

        // The generation is bumped after the state change and captured locally; the check after
        // the stream compares against it.
        sendGeneration += 1
        val generation = sendGeneration
        // Base URL and RAG flag are taken from the snapshot before the send, so changes during
        // streaming do not affect this request.
        val baseUrl = current.baseUrl
        val useRag = current.useRag

        sendJob = viewModelScope.launch {
            val collector = SendCollector(generation, this@ChatViewModel)
            try {
                repository.chat(
                    baseUrl,
                    ChatRequest(aiContent, history, current.selectedBackend, useRag)
                ).collect(collector)
            } catch (_: CancellationException) {
                // A cancelled send does not finalize; whoever cancelled it has already settled the
                // state.
                return@launch
            } catch (_: AuthExpiredException) {
                handleAuthExpired()
                return@launch
            } catch (e: Throwable) {
                // Other failures become a patient-facing message and fall through to finalizeSend,
                // which decides from the streamed text whether anything is kept.
                collector.streamError = mapPatientError(e)
            }
            // A stop, reset or conversation switch during streaming bumped the counter, so this
            // stale result must not touch the new state.
            if (generation != sendGeneration) return@launch
            finalizeSend(aiContent, collector.assistantText, collector.streamError, text)
        }
    }

    fun cancelAndClear() = resetConversation(cancel = true)

    fun newConversation() = resetConversation(cancel = true)

    /**
     * Partial text already streamed is kept as a completed reply; a still-empty placeholder is
     * removed, and the user message stays either way.
     */
    fun stopGeneration() {
        if (!_state.value.sending) return
        // Bumped before cancelling so that, if the send coroutine still reaches its check, it sees
        // a newer generation and skips finalizeSend.
        sendGeneration += 1
        repository.cancelChat()
        sendJob?.cancel()
        sendJob = null
        _state.update { st ->
            val msgs = st.messages.toMutableList()
            val idx = msgs.indexOfLast { it.role == "assistant" }
            if (idx >= 0) {
                val msg = msgs[idx]
                if (msg.streaming || !msg.completed) {
                    if (msg.content.isBlank()) msgs.removeAt(idx) else msgs[idx] = msg.copy(streaming = false, completed = true)
                }
            }
            st.copy(messages = msgs, sending = false)
        }
    }

    fun retry() {
        // retryAiMessage is set only by a failed send and holds the full text sent, attachment
        // note included.
        val text = _state.value.retryAiMessage?.trim().orEmpty()
        if (text.isEmpty() || _state.value.sending) return
        send(text)
    }

    /**
     * Returns true when back was consumed; overlays close in a fixed priority order, and an open
     * drawer is reported as consumed with no state change here.
     */
    fun onBack(drawerOpen: Boolean): Boolean {
        val state = _state.value
        return when {
            state.showCloudConsent -> { rejectCloudBackend(); true }
            state.showLogin -> { _state.update { it.copy(showLogin = false, loginError = null) }; true }
            state.showIntake -> { _state.update { it.copy(showIntake = false) }; true }
            state.showAbout -> { _state.update { it.copy(showAbout = false) }; true }
            drawerOpen -> true
            else -> false
        }
    }

    fun selectBackend(id: String) {
        // An id not in the loaded model list is ignored.
        val model = _state.value.models.firstOrNull { it.id == id } ?: return
        // Backends of kind "ybq" need cloud consent first; the choice is parked in pendingBackend
        // until the consent dialog is accepted or rejected.
        if (model.kind == "ybq" && !_state.value.cloudConsent) {
            _state.update { it.copy(pendingBackend = id, showCloudConsent = true) }
            return
        }
        _state.update { it.copy(selectedBackend = id) }
    }

    fun acceptCloudBackend() {
        // Without a pending choice this does nothing, so consent is never recorded on its own.
        val target = _state.value.pendingBackend ?: return
        _state.update { it.copy(selectedBackend = target, cloudConsent = true, pendingBackend = null, showCloudConsent = false) }
        viewModelScope.launch { prefsStore.setCloudConsent(true) }
    }

    fun rejectCloudBackend() {
        _state.update { it.copy(pendingBackend = null, showCloudConsent = false) }
    }

    fun setUseRag(value: Boolean) = _state.update { it.copy(useRag = value) }

    fun login(identifier: String, password: String) {
        viewModelScope.launch {
            try {
                // The identifier is trimmed but the password is passed unchanged.
                val result = repository.login(_state.value.baseUrl, identifier.trim(), password)
                // The session is persisted before it reaches state, so a restart right after still
                // finds it.
                prefsStore.saveSession(result.token, result.userId, result.identifier)
                _state.update {
                    it.copy(
                        session = UserSession(result.token, result.userId, result.identifier),
                        error = null,
                        loginError = null,
                        showLogin = false
                    )
                }
                // History is fetched only after the session is in state, since loadHistory reads
                // the token from there.
                loadHistory()
            } catch (_: AuthExpiredException) {
                handleAuthExpired()
            } catch (e: IOException) {
                _state.update { it.copy(loginError = e.message ?: "登录失败") }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // A failing server logout is ignored; the local session is cleared either way.
            _state.value.session?.let { runCatching { repository.logout(_state.value.baseUrl, it.token) } }
            prefsStore.clearSession()
            _state.update { it.copy(session = null, history = emptyList(), currentConversationId = null) }
        }
    }

    fun loadHistory() {
        viewModelScope.launch {
            // Without a session there is nothing to load and no error is shown.
            val session = _state.value.session ?: return@launch
            try {
                val history = repository.history(_state.value.baseUrl, session.token)
                _state.update { it.copy(history = history) }
            } catch (_: AuthExpiredException) {
                handleAuthExpired()
            } catch (e: IOException) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun openConversation(id: String) {
        viewModelScope.launch {
            val session = _state.value.session ?: return@launch
            // Any running send is cancelled and invalidated before the load, so its reply cannot
            // land in the opened conversation.
            sendGeneration += 1
            repository.cancelChat()
            sendJob?.cancel()
            sendJob = null
            try {
                val detail = repository.conversation(_state.value.baseUrl, session.token, id)
                _state.update {
                    it.copy(
                        currentConversationId = detail.id,
                        messages = detail.messages.map { msg ->
                            UiMessage(msg.role, msg.content, streaming = false, completed = true)
                        },
                        caseHits = emptyList(),
                        emergencyNotices = emptyList(),
                        lastBackend = null,
                        error = null,
                        retryAiMessage = null,
                        sending = false,
                        attachments = emptyList()
                    )
                }
            } catch (_: AuthExpiredException) {
                handleAuthExpired()
            } catch (e: IOException) {
                // The cancelled send is settled as a stop, so sending ends and an empty reply goes.
                stopGeneration()
                _state.update { it.copy(error = e.message ?: "加载对话失败") }
            }
        }
    }

    fun deleteConversation(id: String) {
        viewModelScope.launch {
            val session = _state.value.session ?: return@launch
            try {
                repository.delete(_state.value.baseUrl, session.token, id)
                // The current conversation is reset without cancelling, but the generation bump
                // still keeps a running send from finalizing into the cleared view.
                if (_state.value.currentConversationId == id) resetConversation(cancel = false)
                loadHistory()
            } catch (_: AuthExpiredException) {
                handleAuthExpired()
            } catch (e: IOException) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun openLogin() = _state.update { it.copy(showLogin = true, loginError = null) }

    fun openIntake() = _state.update { it.copy(showIntake = true) }

    fun openAbout() {
        // The about overlay opens only when about info was loaded and enabled.
        if (_state.value.about != null) _state.update { it.copy(showAbout = true) }
    }

    fun dismissOverlay() = _state.update {
        it.copy(
            showLogin = false,
            showIntake = false,
            showAbout = false,
            showCloudConsent = false,
            pendingBackend = null,
            loginError = null
        )
    }

    /**
     * Adds an attachment that is already in error, so send leaves it out while it stays visible;
     * with the 15MB limit the size in the message works out to 15.
     */
    fun markUploadTooLarge(kind: String, name: String, mime: String) {
        val att = AttachmentUi(
            kind = kind,
            name = name,
            mime = mime,
            uploading = false,
            error = "图片过大（>${MAX_UPLOAD_BYTES / (1024 * 1024)}MB）"
        )
        _state.update { it.copy(attachments = it.attachments + att) }
    }

    fun upload(kind: String, name: String, bytes: ByteArray, mime: String) {
        // Oversized files never reach the repository.
        if (bytes.size > MAX_UPLOAD_BYTES) {
            markUploadTooLarge(kind, name, mime)
            return
        }
        // The placeholder object is the key for finding this attachment again after the upload.
        val placeholder = AttachmentUi(kind = kind, name = name, localBytes = bytes, mime = mime, uploading = true)
        _state.update { it.copy(attachments = it.attachments + placeholder) }
        viewModelScope.launch {
            try {
                val uploaded = repository.upload(_state.value.baseUrl, kind, name, bytes, mime)
                val absolute = absoluteMediaUrl(_state.value.baseUrl, uploaded.url)
                _state.update { st ->
                    st.copy(attachments = st.attachments.map { a ->
                        if (a === placeholder) {
                            // Local bytes are dropped once a URL exists, so the image data is not
                            // held twice.
                            a.copy(url = absolute, uploading = false, error = null, localBytes = null)
                        } else a
                    })
                }
            } catch (_: AuthExpiredException) {
                handleAuthExpired()
            } catch (e: IOException) {
                _state.update { st ->
                    st.copy(attachments = st.attachments.map { a ->
                        if (a === placeholder) a.copy(uploading = false, error = e.message ?: "上传失败") else a
                    })
                }
            }
        }
    }

    private suspend fun refreshModelsAndHistory() {
        val base = _state.value.baseUrl
        try {
            val models = repository.models(base)
            // The selection is reset to the server's default on every model refresh.
            _state.update { it.copy(models = models.backends, selectedBackend = models.default) }
        } catch (_: AuthExpiredException) {
            handleAuthExpired()
            // An expired login stops the whole refresh, skipping contact, about and history.
            return
        } catch (e: IOException) {
            _state.update { it.copy(error = e.message) }
        }

        try {
            val contact = repository.contact(base)
            // Disabled contact info is stored as null, the same as missing.
            _state.update { it.copy(contact = contact.takeIf { item -> item.enabled }) }
        } catch (_: IOException) {
        }

        try {
            val about = repository.about(base)
            _state.update { it.copy(about = about.takeIf { item -> item.enabled }) }
        } catch (_: IOException) {
        }

        // History is fetched only for a logged-in user.
        val session = _state.value.session ?: return
        try {
            val history = repository.history(base, session.token)
            _state.update { it.copy(history = history) }
        } catch (_: AuthExpiredException) {
            handleAuthExpired()
        } catch (e: IOException) {
            _state.update { it.copy(error = e.message) }
        }
    }

    private suspend fun finalizeSend(
        aiContent: String,
        streamed: String,
        streamErr: String?,
        userInput: String = aiContent
    ) {
        // Any streamed text counts as success, even when the stream also failed, so the partial
        // reply is kept and streamErr is still shown.
        if (streamed.isNotEmpty()) {
            val visible = stripStageDirections(streamed)
            _state.update { st ->
                st.copy(
                    messages = updateLastAssistant(st.messages) { msg ->
                        msg.copy(content = visible, streaming = false, completed = true)
                    },
                    sending = false,
                    error = streamErr,
                    retryAiMessage = null
                )
            }
            persistConversation()
            return
        }

        _state.update { st ->
            // Drop the unfinished assistant reply and the user message that produced it
            var msgs = st.messages.dropLastWhile { it.role == "assistant" && !it.completed }
            val last = msgs.lastOrNull()
            // The user message is removed only if it is the completed one this send added, matched
            // by its exact content.
            if (last?.role == "user" && last.content == aiContent && last.completed) {
                msgs = msgs.dropLast(1)
            }
            // The typed text returns to the draft only if the draft is empty, so text typed during
            // the send is not overwritten; example: sending "hi" that fails with an empty draft
            // puts "hi" back.
            st.copy(
                messages = msgs,
                sending = false,
                error = streamErr ?: "发送失败，请重试。",
                draft = if (st.draft.isEmpty()) userInput else st.draft,
                retryAiMessage = aiContent
            )
        }
        // Saved after the update so a failed send's text survives a restart.
        prefsStore.setDraft(_state.value.draft)
    }

    private suspend fun persistConversation() {
        // Only logged-in users have conversations saved on the server.
        val session = _state.value.session ?: return
        val msgs = _state.value.messages
            .filter { it.completed && (it.role == "user" || it.role == "assistant") }
            .map { ChatMessage(it.role, it.content) }
        if (msgs.isEmpty()) return
        try {
            val saved = repository.save(
                _state.value.baseUrl,
                SaveConversationRequest(
                    token = session.token,
                    conversationId = _state.value.currentConversationId,
                    title = deriveTitle(msgs),
                    backend = _state.value.selectedBackend,
                    messages = msgs
                )
            )
            // The returned id is kept, so the next save of this chat passes it as conversationId;
            // a new chat starts with null.
            _state.update { it.copy(currentConversationId = saved) }
            loadHistory()
        } catch (_: AuthExpiredException) {
            handleAuthExpired()
        } catch (_: IOException) {
        }
    }

    private fun resetConversation(cancel: Boolean) {
        // Bumped even without cancelling, so a send still running cannot finalize into the cleared
        // conversation.
        sendGeneration += 1
        if (cancel) {
            repository.cancelChat()
            sendJob?.cancel()
            sendJob = null
        }
        // Draft, session, history and model choice are kept; only the conversation and its side
        // data are cleared.
        _state.update {
            it.copy(
                currentConversationId = null,
                messages = emptyList(),
                retryAiMessage = null,
                caseHits = emptyList(),
                emergencyNotices = emptyList(),
                lastBackend = null,
                error = null,
                sending = false,
                attachments = emptyList()
            )
        }
    }

    private suspend fun handleAuthExpired() {
        // The stored session is cleared first so a restart does not bring back the expired token.
        prefsStore.clearSession()
        val message = "登录已过期，请重新登录。"
        // The same message goes to the screen and the login form, and the login overlay opens.
        _state.update {
            it.copy(
                session = null,
                history = emptyList(),
                currentConversationId = null,
                messages = emptyList(),
                lastBackend = null,
                error = message,
                loginError = message,
                retryAiMessage = null,
                sending = false,
                caseHits = emptyList(),
                emergencyNotices = emptyList(),
                showLogin = true,
                attachments = emptyList()
            )
        }
    }

    internal fun updateLastAssistant(
        messages: List<UiMessage>,
        transform: (UiMessage) -> UiMessage
    ): List<UiMessage> {
        // Targets the last assistant message wherever it is; example: roles [user, assistant,
        // user] change index 1, and a list with no assistant comes back as the same list.
        val index = messages.indexOfLast { it.role == "assistant" }
        if (index < 0) return messages
        return messages.toMutableList().also { it[index] = transform(it[index]) }
    }

    /**
     * Takes the first user message, collapses whitespace runs to single spaces, trims and keeps at
     * most 20 characters, so "  sore\n throat " becomes "sore throat"; a missing or blank message
     * gets the default title.
     */
    private fun deriveTitle(messages: List<ChatMessage>): String =
        messages.firstOrNull { it.role == "user" }
            ?.content
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(20)
            ?.ifEmpty { "问诊记录" }
            ?: "问诊记录"

    fun dismissAppUpdate() {
        // A forced update cannot be dismissed.
        if (_state.value.appUpdate?.forceUpdate == true) return
        _state.update { it.copy(appUpdate = null, appUpdateError = null) }
    }

    fun startAppUpdate(onApkReady: (File) -> Unit) {
        val info = _state.value.appUpdate ?: return
        val installer = updateInstaller ?: return
        // A second tap during a download is ignored.
        if (_state.value.appUpdateDownloading) return
        viewModelScope.launch {
            _state.update { it.copy(appUpdateDownloading = true, appUpdateError = null) }
            try {
                // Without install permission the settings screen opens and the download does not
                // start; the user must tap update again after granting it.
                if (!installer.canRequestPackageInstalls()) {
                    installer.openUnknownSourcesSettings()
                    _state.update {
                        it.copy(
                            appUpdateDownloading = false,
                            appUpdateError = "请允许「安装未知应用」后再次点击更新"
                        )
                    }
                    return@launch
                }
                val apk = installer.download(info)
                _state.update { it.copy(appUpdateDownloading = false) }
                // The caller gets the downloaded file only after the downloading flag is cleared.
                onApkReady(apk)
            } catch (e: IOException) {
                _state.update {
                    it.copy(
                        appUpdateDownloading = false,
                        appUpdateError = e.message ?: "更新失败"
                    )
                }
            }
        }
    }

    private suspend fun checkAppUpdate() {
        try {
            val info = repository.appVersion(_state.value.baseUrl)
            // An update is offered only when the server version is newer and has a download URL;
            // with the default localVersionCode of Int.MAX_VALUE the result depends on
            // isNewerAppVersion.
            if (isNewerAppVersion(info.versionCode, localVersionCode) && info.downloadUrl.isNotBlank()) {
                _state.update { it.copy(appUpdate = info, appUpdateError = null) }
            }
        } catch (_: IOException) {
        }
    }

    /**
     * A blank saved token means no session.
     */
    private fun AppPrefs.toSession(): UserSession? =
        if (token.isBlank()) null else UserSession(token, userId, identifier)

    companion object {
        /** 单个附件的最大字节数（15MB），超过时直接标记为过大，不再上传 */
        const val MAX_UPLOAD_BYTES = 15 * 1024 * 1024

        // Connection failures anywhere in the cause chain get one fixed message; otherwise the
        // exception's own message is used, with a generic text when it is blank.
        fun mapPatientError(error: Throwable): String {
            val message = error.message.orEmpty()
            return when {
                isConnectionFailure(error) -> "无法连接服务器，请检查网络后重试"
                else -> message.takeIf { it.isNotBlank() }
                    ?: "网络请求失败，请检查网络后重试"
            }
        }

        private fun isConnectionFailure(error: Throwable): Boolean {
            var current: Throwable? = error
            // Walks the cause chain, so a connection error wrapped by the HTTP layer is still
            // found.
            while (current != null) {
                if (current is ConnectException ||
                    current is UnknownHostException ||
                    current is NoRouteToHostException
                ) {
                    return true
                }
                // Message matching covers wrappers whose type is not one of the three checked
                // exceptions.
                val msg = current.message.orEmpty()
                if (msg.contains("Failed to connect", ignoreCase = true) ||
                    msg.contains("Unable to resolve host", ignoreCase = true)
                ) {
                    return true
                }
                current = current.cause
            }
            return false
        }

        // Unknown kinds fall back to the generic photo label.
        fun kindLabel(kind: String): String = when (kind) {
            "tongue" -> "舌象"
            "face" -> "面部"
            "affected" -> "患处"
            else -> "照片"
        }

        /** 将附件说明追加到发给模型的消息中 */
        fun buildAiMessage(text: String, attachments: List<AttachmentUi>): String {
            // Example: text "cough" with tongue and face photos gives "cough", a blank line, then
            // a note giving the count 2 and the two labels joined by the Chinese list comma; with
            // empty text only the note is sent.
            if (attachments.isEmpty()) return text
            val kinds = attachments.map { kindLabel(it.kind) }.joinToString("、")
            val note = "【用户上传了 ${attachments.size} 张照片：$kinds。你目前无法直接查看图片内容，请主动引导用户描述相关特征（如舌象的舌质颜色、舌苔厚薄与颜色、是否有齿痕；面部气色等），再结合描述进行辨证。】"
            return if (text.isNotEmpty()) "$text\n\n$note" else note
        }
    }
}
