/*
 * Calls every repository method against the StubServer in one test, using the repository the app
 * container builds. It checks each result and how server errors map to exceptions. The calls run
 * in order because later ones depend on earlier ones: the login token feeds save, history,
 * conversation and delete, and logout comes last so the token can be shown rejected.
 */
package com.dordevex.android

import com.dordevex.android.data.AuthExpiredException
import com.dordevex.android.model.ChatMessage
import com.dordevex.android.model.ChatRequest
import com.dordevex.android.model.SaveConversationRequest
import com.dordevex.android.network.ChatEvent
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 16: every repository call, as AppContainer builds it, reaches the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RepositoryJobTest : AppTest() {
    @Test
    fun everyCallReachesServerAndErrorsAreMapped(): Unit = runBlocking {
        val repo = app.container.repository
        val base = stub.baseUrl() + "/"
        assertEquals(5, repo.health(base).casesLoaded)
        assertEquals("local-clinic", repo.models(base).default)
        assertEquals("400-000-0000", repo.contact(base).phone)
        assertEquals("示例健康科技有限公司", repo.about(base).company)
        assertTrue(repo.appVersion(base).downloadUrl.startsWith(stub.baseUrl()))

        // A wrong password becomes an IOException carrying the server's message.
        val bad = assertThrows(IOException::class.java) { runBlocking { repo.login(base, "13800000000", "x") } }
        assertEquals("账号或密码错误", bad.message)
        val token = repo.login(base, "13800000000", "secret123").token
        val messages = listOf(ChatMessage("user", "头痛"), ChatMessage("assistant", "多休息"))
        // A null id creates a conversation; passing that id back updates it and returns the same
        // id.
        val id = repo.save(base, SaveConversationRequest(token, null, "头痛", "local-clinic", messages))
        assertEquals(id, repo.save(base, SaveConversationRequest(token, id, "头痛加重", "local-clinic", messages)))
        // The new conversation is listed before the seeded one.
        assertEquals(listOf(id, "seed-1"), repo.history(base, token).map { it.id })
        assertEquals(messages, repo.conversation(base, token, id).messages)
        repo.delete(base, token, id)
        val gone = assertThrows(IOException::class.java) { runBlocking { repo.conversation(base, token, id) } }
        assertEquals("对话不存在", gone.message)

        val upload = repo.upload(base, "face", "f.png", byteArrayOf(1, 2, 3), "image/png")
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(stub.baseUrl() + upload.url).readBytes())

        // The request names cloud-backup, yet the first event reports local-clinic, and the stream
        // must end with Done.
        val events = repo.chat(base, ChatRequest("咳嗽", emptyList(), "cloud-backup", true)).toList()
        assertEquals(ChatEvent.Backend("local-clinic", true), events.first())
        assertTrue(events.any { it is ChatEvent.Cases } && events.last() == ChatEvent.Done)
        val firstToken = CompletableDeferred<Unit>()
        // Collected on the IO dispatcher so that this thread can await the first token and then
        // cancel while the stream is still open.
        val cancelled = async(Dispatchers.IO) {
            runCatching {
                repo.chat(base, ChatRequest("头痛", emptyList(), null, false)).collect {
                    if (it is ChatEvent.Token) firstToken.complete(Unit)
                }
            }
        }
        firstToken.await()
        repo.cancelChat()
        // Cancelling mid-stream must reach the collector as an IOException.
        assertTrue(cancelled.await().exceptionOrNull() is IOException)

        repo.logout(base, token)
        assertThrows(AuthExpiredException::class.java) { runBlocking { repo.history(base, token) } }
    }
}
