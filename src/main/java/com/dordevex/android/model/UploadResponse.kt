/*
 * Server reply to an upload, with the file's URL, kind and byte size.
 */
package com.dordevex.android.model

data class UploadResponse(val url: String, val kind: String, val size: Long)
