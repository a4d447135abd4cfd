/*
 * Handles an in-app update. It checks the install-unknown-apps permission and can open the screen
 * that grants it. It then downloads the APK named in an AppVersionResponse to a cache file on the
 * IO dispatcher and returns that file for installation.
 */
package com.dordevex.android.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dordevex.android.model.AppVersionResponse
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an update APK into the cache folder "updates/" that xml/file_paths shares, so the
 * system installer can read it through the FileProvider.
 */
class AppUpdateInstaller(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
) {
    fun canRequestPackageInstalls(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system screen that lets this app install unknown apps. */
    fun openUnknownSourcesSettings() {
        // FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an Activity.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Streams [AppVersionResponse.downloadUrl] to a file off the main thread. An HTTP error or an
     * I/O failure is an IOException with a message for the user.
     */
    suspend fun download(info: AppVersionResponse): File = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(info.downloadUrl).build()
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // The file is named by versionCode, so version 5 becomes updates/update-5.apk, and a
        // repeated download of the same version overwrites it.
        val apk = File(dir, "update-${info.versionCode}.apk")
        // use closes the response on every path, including the two thrown errors.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("下载失败（HTTP ${response.code}）")
            val body = response.body ?: throw IOException("下载失败：服务器返回了空响应")
            apk.outputStream().use { body.byteStream().copyTo(it) }
        }
        apk
    }
}
