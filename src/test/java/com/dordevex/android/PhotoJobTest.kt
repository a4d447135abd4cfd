/*
 * Checks photo attachment end to end. It covers the privacy notice and the gallery and camera
 * sources, answered through Robolectric activity results. It also checks the upload to the
 * StubServer, how the next sent message describes the photo, and the size limit that blocks an
 * upload.
 */
package com.dordevex.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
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
        // The picture is written under the cache folder so that FileProvider can hand out a
        // content URI for it, as the system picker would.
        val file = File(app.cacheDir, "camera/舌象.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // Feeds the URI back as a successful result, which reaches the launcher's callback.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun noticeThenGalleryUploadsPhotoAndSendDescribesIt() {
        launch()
        click("拍舌象")
        click("我已了解")
        // The acknowledgement must be stored so that later tool taps skip the notice.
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
    fun cameraCaptureUploadsThroughFileProvider() {
        val pm = shadowOf(app.packageManager)
        // A camera feature and an app that answers ACTION_IMAGE_CAPTURE make the camera button
        // appear.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        pm.addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } },
        )
        launch()
        click("拍面部")
        click("我已了解")
        click("拍照")
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", output.authority)
        // Writes bytes into the target URI, doing the camera app's part.
        app.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(512)) }
        // No result data is needed, since TakePicture reads only the result code.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
        waitUntil { state().attachments.singleOrNull()?.url != null }
        assertEquals("face", state().attachments.single().kind)
        assertTrue(stub.uploads().single().startsWith("/media/uploads/face-"))
    }

    @Test
    fun tooLargePhotoIsMarkedWithoutUploadAndRemovable() {
        launch()
        click("拍舌象")
        click("我已了解")
        click("拍舌象")
        // 15 * 1024 * 1024 + 1 = 15,728,641 bytes, one byte over the limit named in the error
        // text.
        pickFromGallery(15 * 1024 * 1024 + 1)
        waitForText("图片过大（>15MB）")
        assertTrue(stub.uploads().isEmpty())
        click("移除")
        assertTrue(state().attachments.isEmpty())
    }
}
