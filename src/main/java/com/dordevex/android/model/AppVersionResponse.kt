/*
 * Carries the server's latest app version details, read by Gson from camelCase JSON keys.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

/**
 * Missing keys leave versionCode at 0 and forceUpdate false.
 */
data class AppVersionResponse(
    @SerializedName("versionCode")
    val versionCode: Int = 0,
    @SerializedName("versionName")
    val versionName: String = "",
    @SerializedName("downloadUrl")
    val downloadUrl: String = "",
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean = false,
    @SerializedName("releaseNotes")
    val releaseNotes: String = "",
)
