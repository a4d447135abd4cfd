/*
 * Drives attaching a photo to the chat. A tool tap stores the photo kind in shared state, and then
 * either the privacy notice or the source dialog opens. The source dialog launches the camera or
 * the gallery, and both results come back to one callback. That callback takes and clears the
 * stored kind, reads the picture's bytes, name and MIME type off the main thread, and hands them
 * to viewModel.upload. The three MutableState holders are shared by all these functions, so the
 * kind must be set before a dialog shows and stays set until a launcher result or a cancel
 * consumes it.
 */
package com.dordevex.android.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dordevex.android.PhotoCapture
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows the source choice for [kind]. */
internal fun openPhotoSource(
    pendingPhotoKind: MutableState<String?>,
    showPhotoSource: MutableState<Boolean>,
    kind: String,
) {
    // Unlike onPhotoTool, this skips the notice check and opens the source picker directly.
    pendingPhotoKind.value = kind
    showPhotoSource.value = true
}

/** A photo tool (tongue/face/affected) was tapped: the privacy notice first, then the source. */
internal fun onPhotoTool(
    state: State<ChatUiState>,
    pendingPhotoKind: MutableState<String?>,
    showPhotoNotice: MutableState<Boolean>,
    showPhotoSource: MutableState<Boolean>,
    kind: String,
) {
    // Stored before either dialog opens, so the notice's confirm button can still read
    // the chosen kind.
    pendingPhotoKind.value = kind
    // Users who acknowledged go straight to the source picker; others see the notice
    // first, and its confirm button resumes with the stored kind.
    if (state.value.photoNoticeSeen) {
        showPhotoSource.value = true
    } else {
        showPhotoNotice.value = true
    }
}

@Composable
internal fun PhotoNoticeDialog(
    viewModel: ChatViewModel,
    showPhotoNotice: MutableState<Boolean>,
    pendingPhotoKind: MutableState<String?>,
    showPhotoSource: MutableState<Boolean>,
) {
    // Dismissing only hides the notice; the stored kind stays until the next tool tap overwrites
    // it or a picker result consumes it.
    AlertDialog(
        onDismissRequest = { showPhotoNotice.value = false },
        title = { Text("照片隐私提示") },
        text = { Text("您拍摄或选择的照片会上传到服务器，仅用于本次问诊分析。") },
        confirmButton = photoNoticeConfirmLambda(viewModel, showPhotoNotice, pendingPhotoKind, showPhotoSource) {
            Text("我已了解")
        },
        dismissButton = { TextButton(onClick = { showPhotoNotice.value = false }) { Text("取消") } },
    )
}

/**
 * 照片来源：相机（有相机时）或相册。选中的照片读成字节后交给 viewModel.upload。
 * The launchers stay registered while the dialog is closed, so their results still arrive.
 */
@Composable
internal fun PhotoSourcePicker(
    viewModel: ChatViewModel,
    pendingPhotoKind: MutableState<String?>,
    showPhotoSource: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the capture target across activity recreation while the camera app is
    // in front, so a successful capture can still be matched to its file.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Clears the kind before checking the result, so a cancelled pick with a null uri also resets
    // it; a picture that cannot be read is dropped without any upload.
    val deliver = { uri: Uri? ->
        val kind = pendingPhotoKind.value
        pendingPhotoKind.value = null
        if (uri != null && kind != null) {
            scope.launch {
                val picture = withContext(Dispatchers.IO) { readPicture(context, uri) }
                if (picture != null) viewModel.upload(kind, picture.name, picture.bytes, picture.mime)
            }
        }
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { deliver(it) }
    // TakePicture only reports whether a picture was written, so the URI stored before launch is
    // passed on when saved is true, and null otherwise.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        deliver(if (saved) cameraUri else null)
    }
    if (!showPhotoSource.value) return
    // Cancelling clears the kind as well as hiding the dialog, unlike the two source buttons,
    // which leave it set for deliver to read.
    val close = {
        showPhotoSource.value = false
        pendingPhotoKind.value = null
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("上传${ChatViewModel.kindLabel(pendingPhotoKind.value.orEmpty())}照片") },
        text = { Text("请选择照片来源") },
        confirmButton = {
            Row {
                if (PhotoCapture.hasCamera(context)) {
                    // The file URI is created and stored before launch because the camera app
                    // writes into it and its result carries no URI.
                    TextButton(onClick = {
                        showPhotoSource.value = false
                        val uri = PhotoCapture.createCameraUri(context)
                        cameraUri = uri
                        camera.launch(uri)
                    }) { Text("拍照") }
                }
                TextButton(onClick = {
                    showPhotoSource.value = false
                    gallery.launch("image/*")
                }) { Text("从相册选择") }
            }
        },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
    )
}

/**
 * Holds the three values viewModel.upload takes besides the kind.
 */
private class Picture(val name: String, val bytes: ByteArray, val mime: String)

/**
 * Returns null when no stream can be opened or reading throws IOException; otherwise the whole
 * picture is read into memory at once.
 */
private fun readPicture(context: Context, uri: Uri): Picture? {
    val resolver = context.contentResolver
    val bytes = try {
        resolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (_: IOException) {
        null
    } ?: return null
    /**
     * The name comes from the provider's DISPLAY_NAME column, then the URI's last path segment,
     * then a fixed default; the MIME type falls back the same way to image/jpeg.
     */
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "photo.jpg"
    return Picture(name, bytes, resolver.getType(uri) ?: "image/jpeg")
}
