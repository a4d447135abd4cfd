/*
 * Checks the chat flow against the StubServer. It covers a streamed reply with case references, a
 * warning and the answering backend, stopping a reply mid-stream, retrying after a failed send,
 * and starting a new conversation while a reply is still arriving.
 */
package com.dordevex.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2–5: ask and stream, stop, retry, new conversation. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : AppTest() {
    @Test
    fun askStreamsStrippedMarkdownReplyWithCasesWarningAndBackend() {
        launch()
        waitForText("本地问诊模型")
        ask("胸痛，还有头痛失眠")
        // The reply grows token by token before it completes.
        waitUntil { state().messages.last().let { it.streaming && it.content.isNotEmpty() } }
        waitForReply()
        val reply = state().messages.last().content
        assertTrue(reply.startsWith("## 健康咨询回复"))
        assertFalse(reply.contains("（点头）"))
        assertEquals("胸痛，还有头痛失眠", state().messages.first().content)
        waitForText("健康咨询回复")
        // The stored reply keeps its markdown heading, but no node on screen may show the raw ##
        // marker.
        assertTrue(compose.onAllNodesWithText("## ", substring = true).fetchSemanticsNodes().isEmpty())
        waitForText("参考病例")
        waitForText("主诉：反复头痛伴失眠两周")
        waitForText("⚠")
        waitForText("作答模型：本地问诊模型")
        assertEquals("", state().draft)
        // The saved draft must end up empty as well as the in-memory one.
        waitUntil { prefs().draft.isEmpty() }
    }

    @Test
    fun stopKeepsPartialReplyAndFreesComposer() {
        launch()
        ask("腰痛怎么办")
        waitUntil { state().messages.last().content.length > 5 }
        compose.onNodeWithText("停止").performClick()
        compose.waitForIdle()
        val last = state().messages.last()
        assertFalse(state().sending)
        assertTrue(last.completed && !last.streaming && last.content.isNotEmpty())
        // Waiting 300 ms and comparing again proves that no late token changed the stopped
        // message.
        Thread.sleep(300)
        compose.waitForIdle()
        assertEquals(last, state().messages.last())
        compose.onNodeWithText("发送").assertIsEnabled()
    }

    @Test
    fun failedSendRestoresDraftAndRetrySendsAgain() {
        launch()
        stub.setFailChat(true)
        ask("头痛")
        waitForText("模型服务暂时不可用")
        // The failed send puts the text back in the draft and leaves no messages behind.
        assertEquals("头痛", state().draft)
        assertTrue(state().messages.isEmpty())
        stub.setFailChat(false)
        click("重试")
        waitForReply()
        assertEquals(listOf("user", "assistant"), state().messages.map { it.role })
        assertEquals("头痛", stub.lastChat().message())
    }

    @Test
    fun newChatClearsMessagesAndCancelsStream() {
        launch()
        // Tapping a suggested question sends it at once, so a stream is running when the new
        // conversation starts.
        click("头痛三天了，伴有低烧怎么办？")
        waitUntil { state().messages.last().content.isNotEmpty() }
        click("☰")
        click("＋ 新对话")
        assertTrue(state().messages.isEmpty() && !state().sending && state().caseHits.isEmpty())
        Thread.sleep(300)
        compose.waitForIdle()
        assertTrue(state().messages.isEmpty())
        waitForText("您好，我是问诊助手")
    }
}
