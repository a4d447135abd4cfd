/*
 * Launches MainActivity against a StubServer under Robolectric and waits for the model list. It
 * then prints every text the semantics tree shows and saves a PNG of the window. It asserts
 * nothing and serves to inspect the first screen.
 */
package com.dordevex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): the stand-in server on loopback, then [MainActivity] under
 * Robolectric, its host. Prints what the first screen shows and saves target/screenshot.png.
 * Run with: mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost : AppTest() {
    @Test
    fun start() {
        println("stand-in server: ${stub.baseUrl()}")
        launch()
        waitUntil { state().models.isNotEmpty() }
        // Dialogs and popups get their own semantics roots, so each root is walked separately.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            val texts = mutableListOf<String>()
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(root)
            println("screen shows: ${texts.joinToString(" | ")}")
        }
        val view = activity().window.decorView
        // The native graphics mode set on the class lets the decor view draw real pixels into this
        // bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screenshot.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
