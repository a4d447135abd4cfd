/*
 * Checks the info screens and the update flow against the StubServer. It covers the intake form's
 * composed message, the about page's server fields and website link, and the contact sheet's dial
 * intent. It also covers an update that first asks for install permission, then downloads the APK
 * and hands it to the installer. Started activities are read from Robolectric shadows instead of
 * leaving the app.
 */
package com.dordevex.android

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 11–14: intake, about, contact, app update. */
@RunWith(RobolectricTestRunner::class)
class InfoJobsTest : AppTest() {
    @Test
    fun intakeSendsComposedMessageAndCloses() {
        launch()
        click("问诊单")
        // The composer's send button shares this label, so the sheet's button is the last match;
        // it stays disabled until the fields are filled.
        compose.onAllNodesWithText("发送").onLast().assertIsNotEnabled()
        compose.onNodeWithText("主要不适").performTextInput("咳嗽")
        compose.onNodeWithText("持续多久").performTextInput("三天")
        compose.onAllNodesWithText("发送").onLast().performClick()
        compose.waitForIdle()
        assertFalse(state().showIntake)
        waitForReply()
        // The two filled fields are joined under a heading, one per line.
        assertEquals("【问诊单】\n主要不适：咳嗽\n持续时间：三天", stub.lastChat().message())
    }

    @Test
    fun aboutPageShowsServerFieldsAndOpensWebsite() {
        launch()
        click("☰")
        waitForText("关于我们")
        compose.onAllNodesWithText("关于我们").onLast().performClick()
        compose.waitForIdle()
        listOf(
            "示例健康科技有限公司 · 示例市示例区", "让健康咨询更简单", "专注于智能健康咨询服务", "100万", "服务用户",
            "病例参考与知识检索", "使命：用技术帮助每个人更好地管理健康。", "愿景：成为值得信赖的健康咨询伙伴。",
            "不能替代医生的诊断和治疗",
        ).forEach(::waitForText)
        // performScrollTo brings the link into view before the click.
        compose.onNodeWithText("访问官网了解更多").performScrollTo().performClick()
        assertEquals("https://www.company.example", shadowOf(activity()).nextStartedActivity.dataString)
        click("← 返回")
        assertFalse(state().showAbout)
    }

    @Test
    fun contactSheetShowsPhoneAndQrAndDials() {
        launch()
        click("联系我们")
        waitForText("专业健康顾问为您提供一对一咨询服务")
        waitUntil { compose.onAllNodesWithText("微信扫码咨询").fetchSemanticsNodes().isNotEmpty() }
        // The QR image node is waited on apart from its caption text, since the two may appear at
        // different times.
        compose.waitUntil(15_000) {
            runCatching { compose.onNodeWithContentDescription("微信扫码咨询").assertExists() }.isSuccess
        }
        click("咨询电话：400-000-0000")
        val dial = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)
    }

    @Test
    fun newerVersionAsksInstallPermissionThenDownloadsAndInstalls() {
        // The server advertises version code 5, which must make the update dialog appear.
        stub.setAppVersion(5)
        launch()
        waitForText("发现新版本 1.0.5")
        waitForText("优化对话体验")
        click("立即更新")
        waitForText("请允许「安装未知应用」后再次点击更新")
        // Without the permission, the first tap opens the unknown-sources settings, started from
        // the application context rather than the activity.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("立即更新")
        waitUntil { shadowOf(activity()).peekNextStartedActivity() != null }
        val install = shadowOf(activity()).nextStartedActivity
        // The install intent must carry the APK MIME type and a FileProvider URI for the cached
        // file.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        val apk = File(app.cacheDir, "updates/update-5.apk")
        // The downloaded file must match the server's APK byte for byte.
        assertArrayEquals(File("stubs/data/app-update.apk").readBytes(), apk.readBytes())
        click("稍后再说")
        assertEquals(null, state().appUpdate)
    }
}
