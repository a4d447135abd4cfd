/*
 * UI state for one chat attachment: upload progress, local bytes and any error.
 */
package com.dordevex.android.ui.chat

data class AttachmentUi(
    val kind: String,
    val name: String,
    val url: String? = null,
    val localBytes: ByteArray? = null,
    val mime: String = "image/jpeg",
    val uploading: Boolean = false,
    val error: String? = null,
)
