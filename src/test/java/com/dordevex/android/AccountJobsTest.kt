/*
 * Checks the account flows end to end against a fresh StubServer. It covers sign-in with server
 * errors, sign-out that ends the server session, saving and reopening a conversation from history,
 * and an expired stored token. Each test drives the UI through AppTest helpers and then asserts on
 * ChatViewModel state, stored prefs or the repository directly.
 */
package com.dordevex.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dordevex.android.data.AuthExpiredException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6–8: sign in, sign out, conversation history. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    private fun login(identifier: String, password: String) {
        // Fields are cleared first because the login dialog stays open after a failed attempt,
        // with the earlier text still in it.
        compose.onNodeWithText("手机号/账号").run { performTextClearance(); performTextInput(identifier) }
        compose.onNodeWithText("密码").run { performTextClearance(); performTextInput(password) }
        // The same label also opens the dialog from the drawer, so the button is matched only
        // inside a dialog.
        compose.onNode(hasText("登录") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    @Test
    fun signInShowsServerErrorsThenSavesSessionAndLoadsHistory() {
        launch()
        click("☰")
        click("登录")
        // Empty credentials must produce the prompt, and a wrong password the server's error,
        // while the dialog stays shown.
        login("", "")
        waitForText("请输入账号和密码")
        login("13800000000", "wrong")
        waitForText("账号或密码错误")
        assertTrue(state().showLogin)
        login("13800000000", "secret123")
        waitUntil { state().history.isNotEmpty() }
        assertEquals("13800000000", prefs().identifier)
        assertTrue(prefs().token.isNotEmpty() && !state().showLogin)
        waitForText("睡眠不好怎么办")
    }

    @Test
    fun signOutEndsServerSessionAndClearsPrefsAndHistory() {
        saveSession()
        val token = prefs().token
        launch()
        waitUntil { state().history.isNotEmpty() }
        click("☰")
        click("13800000000 · 退出登录")
        click("退出")
        waitUntil { state().session == null }
        assertTrue(state().history.isEmpty())
        assertEquals("", prefs().token)
        waitForText("登录后可保存和查看历史对话")
        // The old token is sent to the server directly, proving that logout ended the session
        // there and not only on the device.
        val ended = runCatching { runBlocking { app.container.repository.history(stub.baseUrl(), token) } }
        assertTrue(ended.exceptionOrNull() is AuthExpiredException)
    }

    @Test
    fun replyIsSavedListedOpenedAndDeleted() {
        saveSession()
        launch()
        ask("腰痛怎么办")
        waitForReply()
        waitUntil { state().history.firstOrNull()?.title == "腰痛怎么办" }
        val id = state().currentConversationId
        click("☰")
        click("＋ 新对话")
        assertTrue(state().messages.isEmpty())
        click("☰")
        click("腰痛怎么办")
        waitUntil { state().messages.size == 2 }
        assertEquals(id, state().currentConversationId)
        click("☰")
        // The first 删除 match is in the drawer list and opens a confirmation; the second click hits
        // the button inside that dialog.
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { state().history.none { it.id == id } }
        assertTrue(state().messages.isEmpty())
        assertNull(state().currentConversationId)
    }

    @Test
    fun expiredSessionOpensLoginAndClearsSession() {
        // The StubServer never issued this token, so it is rejected and the app must clear the
        // session and open login.
        runBlocking { app.container.prefsStore.saveSession("ended-token", "u1001", "13800000000") }
        launch()
        waitUntil { state().showLogin }
        waitForText("登录已过期，请重新登录。")
        assertNull(state().session)
        assertEquals("", prefs().token)
    }
}
