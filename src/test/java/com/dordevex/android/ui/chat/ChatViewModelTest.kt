/*
 * Unit tests of ChatViewModel built on in-memory fakes. FakePrefs holds AppPrefs in a
 * MutableStateFlow, and FakeRepo replays a settable chat Flow while recording every ChatRequest.
 * The main dispatcher is an UnconfinedTestDispatcher, so coroutines on it start eagerly and each
 * state can be asserted right after the call that causes it. The view model is created lazily,
 * which lets a test seed prefs or a history error before its first use.
 */
package com.dordevex.android.ui.chat

import com.dordevex.android.data.AppPrefs
import com.dordevex.android.data.AuthExpiredException
import com.dordevex.android.data.PrefsStore
import com.dordevex.android.data.ZykRepository
import com.dordevex.android.model.AboutResponse
import com.dordevex.android.model.AppVersionResponse
import com.dordevex.android.model.BackendOption
import com.dordevex.android.model.ChatRequest
import com.dordevex.android.model.ContactResponse
import com.dordevex.android.model.ConversationSummary
import com.dordevex.android.model.ModelsResponse
import com.dordevex.android.model.SaveConversationRequest
import com.dordevex.android.network.ChatEvent
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModelTest {
    /**
     * Setters whose effect no test reads are no-ops. clearSession, setCloudConsent and setDraft
     * update the flow so assertions can read them from prefs.prefs.value.
     */
    private class FakePrefs(initial: AppPrefs) : PrefsStore {
        override val prefs = MutableStateFlow(initial)
        override suspend fun setBaseUrl(baseUrl: String) = Unit
        override suspend fun saveSession(token: String, userId: String, identifier: String) = Unit
        override suspend fun clearSession() = prefs.update { it.copy(token = "", userId = "", identifier = "") }
        override suspend fun setCloudConsent(consent: Boolean) = prefs.update { it.copy(cloudConsent = consent) }
        override suspend fun setPhotoNoticeSeen(seen: Boolean) = Unit
        override suspend fun setDraft(draft: String) = prefs.update { it.copy(draft = draft) }
    }

    /**
     * Only chat, cancelChat, models, contact, about, appVersion and history answer; the rest throw
     * through error() if they are ever reached.
     */
    private class FakeRepo : ZykRepository {
        var reply: Flow<ChatEvent> = flow {}
        var historyError: IOException? = null
        val requests = mutableListOf<ChatRequest>()
        /**
         * The request is recorded when chat() is called, not when the flow is collected, and the
         * same reply flow is returned on every call.
         */
        override fun chat(baseUrl: String, request: ChatRequest): Flow<ChatEvent> = reply.also { requests += request }
        override fun cancelChat() = Unit
        /**
         * local is the default backend; the tests use cloud as the non-default choice that must be
         * consented to.
         */
        override suspend fun models(baseUrl: String) = ModelsResponse(
            "local",
            listOf(BackendOption("local", "本地", "local"), BackendOption("cloud", "云端", "ybq")),
        )
        override suspend fun contact(baseUrl: String) = ContactResponse()
        override suspend fun about(baseUrl: String) = AboutResponse(enabled = true)
        override suspend fun appVersion(baseUrl: String) = AppVersionResponse()
        /**
         * Set historyError before the view model is first touched, so that its startup load sees
         * it.
         */
        override suspend fun history(baseUrl: String, token: String) =
            historyError?.let { throw it } ?: emptyList<ConversationSummary>()
        override suspend fun save(baseUrl: String, request: SaveConversationRequest) = error("unused")
        override suspend fun login(baseUrl: String, identifier: String, password: String) = error("unused")
        override suspend fun logout(baseUrl: String, token: String) = error("unused")
        override suspend fun health(baseUrl: String) = error("unused")
        override suspend fun conversation(baseUrl: String, token: String, id: String) = error("unused")
        override suspend fun delete(baseUrl: String, token: String, id: String) = error("unused")
        override suspend fun upload(baseUrl: String, kind: String, name: String, bytes: ByteArray, mime: String) =
            error("unused")
    }

    private val repo = FakeRepo()
    private val prefs = FakePrefs(AppPrefs())
    /**
     * The first access to vm or state constructs the view model, after the test's own setup lines
     * have run.
     */
    private val vm by lazy { ChatViewModel(repo, prefs) }
    private val state get() = vm.state.value

    /**
     * The main dispatcher must be swapped before the view model exists, and the lazy property
     * guarantees that order.
     */
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun streamedTextWithStreamErrorKeepsTextAndOffersNoRetry() {
        repo.reply = flow {
            emit(ChatEvent.Token("你好"))
            emit(ChatEvent.Error("中断"))
        }
        vm.send("问")
        assertEquals(listOf(UiMessage("user", "问"), UiMessage("assistant", "你好")), state.messages)
        assertEquals("中断", state.error)
        // A retry is offered only when nothing was received, as the next test shows. Here text
        // arrived, so there is none.
        assertNull(state.retryAiMessage)
    }

    @Test
    fun failureWithoutTextRestoresDraftAndRetrySendsAgain() {
        // The flow throws before any token, which is the case where the user message is withdrawn
        // and the draft comes back.
        repo.reply = flow { throw IOException("服务不可用") }
        vm.updateDraft("头痛")
        vm.send()
        assertEquals(emptyList<UiMessage>(), state.messages)
        assertEquals("服务不可用", state.error)
        assertEquals("头痛", state.draft)
        // The restored draft also reaches the store through setDraft, not only the screen state.
        assertEquals("头痛", prefs.prefs.value.draft)
        assertEquals("头痛", state.retryAiMessage)
        repo.reply = flow { emit(ChatEvent.Token("好")) }
        vm.retry()
        // retry() resends the same text, so two identical requests are recorded. The message list
        // holds it once, because the failed turn was removed.
        assertEquals(listOf("头痛", "头痛"), repo.requests.map { it.message })
        assertEquals(listOf(UiMessage("user", "头痛"), UiMessage("assistant", "好")), state.messages)
    }

    @Test
    fun stopRemovesEmptyReplyAndCompletesPartialOne() {
        // awaitCancellation keeps the reply open until stopGeneration cancels it, like a stream
        // still in progress.
        repo.reply = flow { awaitCancellation() }
        vm.send("一")
        vm.stopGeneration()
        // No token arrived, so stopping removes the empty assistant message and leaves only the
        // user's.
        assertEquals(listOf(UiMessage("user", "一")), state.messages)
        repo.reply = flow {
            emit(ChatEvent.Token("部分"))
            awaitCancellation()
        }
        vm.send("二")
        vm.stopGeneration()
        // The partial text is kept and marked as finished: streaming is false and completed is
        // true.
        assertEquals(UiMessage("assistant", "部分", streaming = false, completed = true), state.messages.last())
        assertFalse(state.sending)
    }

    @Test
    fun tokenEndingInNewlineKeepsFollowingBulletOnItsOwnLine() {
        repo.reply = flow {
            // The newline ends this token, so the next token's leading '-' must stay at the start
            // of a line instead of being joined or trimmed.
            emit(ChatEvent.Token("建议：\n"))
            emit(ChatEvent.Token("- 多喝水"))
            awaitCancellation()
        }
        vm.send("问")
        assertEquals("建议：\n- 多喝水", state.messages.last().content)
    }

    @Test
    fun expiredSessionAtStartOpensLoginAndClearsSession() {
        // Seeded before the view model exists, so it starts with this session.
        prefs.prefs.value = AppPrefs(token = "t", userId = "u", identifier = "138")
        repo.historyError = AuthExpiredException()
        // This first access creates the view model; its startup history load then meets
        // AuthExpiredException.
        assertTrue(state.showLogin)
        assertNull(state.session)
        assertEquals("", prefs.prefs.value.token)
    }

    @Test
    fun cloudBackendNeedsConsentAndRequestCarriesBackendAndRag() {
        vm.selectBackend("cloud")
        assertTrue(state.showCloudConsent)
        assertEquals("local", state.selectedBackend)
        // Rejecting keeps the previous backend and leaves the stored consent unset.
        vm.rejectCloudBackend()
        assertEquals("local", state.selectedBackend)
        vm.selectBackend("cloud")
        vm.acceptCloudBackend()
        assertEquals("cloud", state.selectedBackend)
        assertTrue(prefs.prefs.value.cloudConsent)
        vm.setUseRag(false)
        vm.send("问")
        // With cloud accepted and RAG off, the request carries "cloud" and false; history is empty
        // because this is the first message.
        assertEquals(ChatRequest("问", emptyList(), "cloud", false), repo.requests.single())
    }

    @Test
    fun backClosesOneOverlayPerCallInOrder() {
        // Choosing cloud opens the consent dialog, so four overlays are open at once.
        vm.selectBackend("cloud")
        vm.openLogin()
        vm.openIntake()
        vm.openAbout()
        val open = { listOf(state.showCloudConsent, state.showLogin, state.showIntake, state.showAbout) }
        assertEquals(listOf(true, true, true, true), open())
        // Overlays close in list order. After call n, the first n flags are false; for example,
        // after call 2 the flags are false, false, true, true.
        for (closed in 1..4) {
            assertTrue(vm.onBack(drawerOpen = false))
            assertEquals(List(4) { it >= closed }, open())
        }
        // With no overlay left, an open drawer still consumes back. Only then does onBack return
        // false, leaving the press to the system.
        assertTrue(vm.onBack(drawerOpen = true))
        assertFalse(vm.onBack(drawerOpen = false))
    }
}
