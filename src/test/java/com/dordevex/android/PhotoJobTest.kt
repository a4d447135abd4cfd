package com.dordevex.android

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: attach photos through the notice, the source choice and the upload. */
@RunWith(RobolectricTestRunner::class)
class PhotoJobTest : AppTest() {
    /** Picks a gallery picture of [size] bytes, as the system picker would answer. */
    private fun pickFromGallery(size: Int) {
        click("从相册选择")
        val file = File(app.cacheDir, "camera/舌象.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun noticeThenGalleryUploadsPhotoAndSendDescribesIt() {
        launch()
        click("拍舌象")
        click("我已了解")
        waitUntil { prefs().photoNoticeSeen }
        pickFromGallery(2048)
        waitForText("舌象 舌象.jpg：已就绪")
        assertEquals(1, stub.uploads().size)
        assertTrue(state().attachments.single().url!!.startsWith(stub.baseUrl() + "/media/uploads/"))
        ask("请看看舌苔")
        waitForReply()
        assertTrue(stub.lastChat().message().startsWith("请看看舌苔\n\n【用户上传了 1 张照片：舌象。"))
        assertTrue(state().attachments.isEmpty())
    }

    @Test
    fun tooLargePhotoIsMarkedWithoutUploadAndRemovable() {
        launch()
        click("拍舌象")
        click("我已了解")
        click("拍舌象")
        pickFromGallery(15 * 1024 * 1024 + 1)
        waitForText("图片过大（>15MB）")
        assertTrue(stub.uploads().isEmpty())
        click("移除")
        assertTrue(state().attachments.isEmpty())
    }
}
