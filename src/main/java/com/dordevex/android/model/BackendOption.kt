/*
 * Describes one selectable backend, counted as available unless set otherwise.
 */
package com.dordevex.android.model

data class BackendOption(
    val id: String,
    val label: String,
    val kind: String,
    val available: Boolean = true,
)
