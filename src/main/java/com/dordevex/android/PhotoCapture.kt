package com.dordevex.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * hasCamera returns true only when the device reports some camera and an activity resolves
 * ACTION_IMAGE_CAPTURE. createCameraUri makes a camera folder under the cache directory, names a
 * JPEG there by the current millisecond timestamp and returns its FileProvider content Uri under
 * the package's ".fileprovider" authority, without creating the file, for a capture intent to
 * write into.
 */
object PhotoCapture {
    fun hasCamera(context: Context): Boolean {
        val pm = context.packageManager
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return false
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        return cameraIntent.resolveActivity(pm) != null
    }

    fun createCameraUri(context: Context): Uri {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
    }
}
