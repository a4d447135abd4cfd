/*
 * Checks a cold start under Robolectric: a saved session and a draft stored before launch() must
 * come back in the chat state and the input field, together with the server's backend label,
 * history, about and contact data.
 */
package com.dordevex.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startShowsChatScreenWithServerDataAndRestoredPrefs() {
        saveSession()
        runBlocking { app.container.prefsStore.setDraft("保存的草稿") }
        launch()
        compose.onNodeWithText("问诊助手").assertIsDisplayed()
        waitForText("本地问诊模型")
        // History, about and contact load asynchronously, so the test waits for all three before
        // it reads the state.
        waitUntil { state().history.isNotEmpty() && state().about != null && state().contact != null }
        val state = state()
        assertEquals("保存的草稿", state.draft)
        assertEquals("13800000000", state.session?.identifier)
        assertEquals("local-clinic", state.selectedBackend)
        compose.onNodeWithText("保存的草稿").assertIsDisplayed()
    }
}
