/*
 * Removes asides in full-width parentheses, then collapses runs of spaces and tabs and extra blank
 * lines, and trims the result.
 */
package com.dordevex.android.model

fun stripStageDirections(text: String): String {
    if (text.isEmpty()) return text
    // One pass removes only the innermost pairs: "好（笑）的" becomes "好的", but "（a（b）c）" is left as
    // "（ac）".
    var clean = text.replace(Regex("（[^（）]*）"), "")
    clean = clean.replace(Regex("[ \\t]+"), " ")
    clean = clean.replace(Regex(" *\\n *"), "\n")
    clean = clean.replace(Regex("\\n{3,}"), "\n\n")
    return clean.trim()
}
