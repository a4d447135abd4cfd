/*
 * Fixed theme colours shared by the UI; each literal is 0xAARRGGBB with full opacity, so none is
 * translucent.
 */
package com.dordevex.android.ui.theme

import androidx.compose.ui.graphics.Color

/** Body text, dark enough to read on [Card] and [appBackground]. */
val Ink = Color(0xFF1F2A24)

val BrandGreen = Color(0xFF2E7D5B)

val BrandGreenDark = Color(0xFF1B5E40)

/** Surfaces: top bar, bubbles, sheets. */
val Card = Color(0xFFFFFFFF)

val appBackground = Color(0xFFF1F6F3)

/** Errors, warnings and the stop control. */
val Danger = Color(0xFFB3261E)
