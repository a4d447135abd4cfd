package com.dordevex.android.model

fun stripStageDirections(text: String): String {
    if (text.isEmpty()) return text
    var clean = text.replace(Regex(""), "")
    clean = clean.replace(Regex(""), " ")
    clean = clean.replace(Regex(""), "\n")
    clean = clean.replace(Regex(""), "\n\n")
    return clean.trim()
}
