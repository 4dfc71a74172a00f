/*
 * Runs as a test only for its side effects; it asserts nothing. The window is drawn inside
 * onActivity, once Compose is idle, so the view is read on the main thread.
 */
package com.allanex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric, its host here, against the stand-in.
 * Saves the screen to target/screen.png and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        println("Stand-in: ${server.url} (account ana@example.com, password correct horse battery)")
        launch().onActivity { activity ->
            compose.waitForIdle()
            val view = activity.window.decorView
            // Native graphics mode makes view.draw produce real pixels, and the qualifiers fix the
            // window's size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The target folder must exist under the working directory, or outputStream throws
            // FileNotFoundException.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Saved target/screen.png; the texts on the screen:")
        // Each root's semantics tree is walked depth first, parents before children, so the texts
        // print in tree order.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
                node.children.forEach(::visit)
            }
            visit(root)
        }
    }
}
