package com.dordevex.android.model

fun normalizeBaseUrl(raw: String): String {
    val trimmed = raw.trim().trimEnd('/')
    // Any other input, blank input included, makes require throw IllegalArgumentException.
    require(trimmed.startsWith("http://") || trimmed.startsWith("https://")) { "服务器地址必须以 http:// 或 https:// 开头" }
    return trimmed
}

fun absoluteMediaUrl(baseUrl: String, path: String): String =
    if (path.startsWith("http://") || path.startsWith("https://")) path
    else "${normalizeBaseUrl(baseUrl)}/${path.trimStart('/')}"

fun isNewerAppVersion(remoteVersionCode: Int, localVersionCode: Int): Boolean =
    remoteVersionCode > localVersionCode
