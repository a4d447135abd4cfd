/*
 * Holds one value and label pair for the about page's highlights list.
 */
package com.dordevex.android.model

data class AboutHighlight(
    val value: String = "",
    val label: String = "",
)
