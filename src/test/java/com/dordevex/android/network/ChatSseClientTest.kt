/*
 * Feeds canned MockWebServer responses to ChatSseClient and checks the ChatEvent list it yields or
 * the ChatSseException message. stream() builds a fresh client for each call, with equal
 * first-byte and idle timeouts. Those default to 5 s, so only the timeout test is meant to hit
 * them.
 */
package com.dordevex.android.network

import com.dordevex.android.model.ChatRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatSseClientTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun stream(response: MockResponse, timeoutMillis: Long = 5_000): List<ChatEvent> {
        server.enqueue(response)
        val url = server.url("/").toString()
        val client = ChatSseClient(url, firstByteTimeoutMillis = timeoutMillis, idleTimeoutMillis = timeoutMillis)
        return runBlocking { client.stream(ChatRequest("问", emptyList(), null, true)).toList() }
    }

    private fun failure(response: MockResponse, timeoutMillis: Long = 5_000): String =
        assertThrows(ChatSseException::class.java) { stream(response, timeoutMillis) }.message!!

    @Test
    fun errorStatusUsesDetailOrFallsBackToStatus() {
        val detail = MockResponse().setResponseCode(429).setBody("""{"detail":"额度用完"}""")
        assertEquals("额度用完", failure(detail))
        // A non-JSON body carries no detail, so the test only requires the status code to appear
        // in the message.
        assertTrue(failure(MockResponse().setResponseCode(500).setBody("oops")).contains("HTTP 500"))
    }

    @Test
    fun firstByteAndIdleTimeoutsHaveDistinctMessages() {
        // The throttle also paces the request body, so its period must hold the whole request.
        val body = ": ${"x".repeat(300)}\n\n"
        // The whole body is held back for 1 s, past the 300 ms limit, before any byte arrives.
        val firstByte = failure(MockResponse().setBody(body).setBodyDelay(1, TimeUnit.SECONDS), 300)
        // The 304-byte body is an SSE comment that arrives as 200 bytes, then a 1 s pause, then
        // 104 bytes. The first byte therefore comes promptly, but the pause exceeds the 300 ms
        // idle limit.
        val idle = failure(MockResponse().setBody(body).throttleBody(200, 1, TimeUnit.SECONDS), 300)
        assertEquals("AI 服务响应超时，请稍后重试，或切换模型后端。", firstByte)
        assertEquals("AI 响应中断（长时间无新内容），请重试。", idle)
    }

    @Test
    fun multiByteTextSplitIntoSingleBytesDecodesIntact() {
        val body = "event: token\ndata: {\"content\":\"头痛三天😀\"}\n\n"
        // At one byte per millisecond, every CJK character (3 UTF-8 bytes) and the emoji (4 bytes)
        // is split across reads. Intact text shows that incomplete sequences are kept between
        // reads.
        val events = stream(MockResponse().setBody(body).throttleBody(1, 1, TimeUnit.MILLISECONDS))
        assertEquals(listOf(ChatEvent.Token("头痛三天😀")), events)
    }

    @Test
    fun knownEventsMapAndUnknownMalformedOrMinorWarningsAreDropped() {
        val body = listOf(
            "token" to """{"content":"你"}""",
            "cases" to """{"hits":[{"score":0.9,"complaint":"头痛","conclusion":"休息"}]}""",
            "meta" to """{"backend":"b1","switched":true}""",
            "warning" to """{"kind":"emergency","message":"急"}""",
            "warning" to """{"kind":"info","message":"提示"}""",
            "mystery" to "{}",
            "token" to "not json",
            "error" to """{"message":"坏"}""",
            "done" to "{}",
        ).joinToString("") { (name, data) -> "event: $name\ndata: $data\n\n" }
        // The info warning, the unknown event and the non-JSON token are absent here; every other
        // event keeps its stream order.
        val expected = listOf(
            ChatEvent.Token("你"),
            ChatEvent.Cases(listOf(CaseHit(0.9, "头痛", "休息"))),
            ChatEvent.Backend("b1", true),
            ChatEvent.Emergency("急"),
            ChatEvent.Error("坏"),
            ChatEvent.Done,
        )
        assertEquals(expected, stream(MockResponse().setBody(body)))
    }
}
