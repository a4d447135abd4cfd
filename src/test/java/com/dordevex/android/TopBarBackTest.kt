/*
 * Drives the app through its UI under Robolectric and checks both the view-model state and what
 * stub.lastChat() reports. The first test walks the backend menu. Declining consent keeps the
 * local backend, and chat still goes there. Accepting switches to cloud and persists the consent.
 * Turning retrieval off reaches the server and yields no case hits. The second test presses system
 * back repeatedly. Each press should close one overlay, then the drawer, and only after that
 * finish the activity.
 */
package com.dordevex.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9 and 15: answering model with cloud consent and the RAG switch; system back. */
@RunWith(RobolectricTestRunner::class)
class TopBarBackTest : AppTest() {
    @Test
    fun chosenCloudBackendNeedsConsentAndReachesServerWithRagFlag() {
        launch()
        click("本地问诊模型 ▾")
        compose.onNodeWithText("备用云端模型（不可用）").assertIsNotEnabled()
        click("云端问诊模型")
        click("不同意")
        assertEquals("local-clinic", state().selectedBackend)
        assertFalse(prefs().cloudConsent)
        ask("胃痛")
        waitForReply()
        assertEquals("local-clinic", stub.lastChat().backend())

        click("本地问诊模型 ▾")
        click("云端问诊模型")
        click("同意")
        assertEquals("cloud-ybq", state().selectedBackend)
        // This polls instead of asserting at once, because the stored flag may lag the state
        // change that was just checked.
        waitUntil { prefs().cloudConsent }

        click("云端问诊模型 ▾")
        click("知识库检索")
        assertFalse(state().useRag)
        ask("胃痛")
        waitForReply()
        assertEquals("cloud-ybq", stub.lastChat().backend())
        assertFalse(stub.lastChat().useRag())
        assertTrue(state().caseHits.isEmpty())
        assertEquals("cloud-ybq", state().lastBackend)
    }

    @Test
    fun backClosesOneOverlayPerPressThenDrawerThenLeaves() {
        launch()
        val back = {
            activity().onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
        }
        click("问诊单")
        assertTrue(state().showIntake)
        back()
        assertFalse(state().showIntake)
        click("☰")
        click("登录")
        assertTrue(state().showLogin)
        back()
        assertFalse(state().showLogin)
        // The drawer is open here with no overlay over it, so the next press should close only the
        // drawer.
        click("☰")
        back()
        assertFalse(activity().isFinishing)
        back()
        assertTrue(activity().isFinishing)
    }
}
