package com.ixtario.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way it runs here: the lab replacements (stubs/lab_server.py), then
 * MainActivity under Robolectric. Each bottom-bar page is opened in turn; its texts are printed
 * and its screenshot is written to target/screens/<page>.png.
 * Run alone with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // Before the rule launches MainActivity.
        @BeforeClass @JvmStatic
        fun startLab() = LabServers.ensureRunning()
    }

    private val pages = listOf("HOME" to "首页", "DISCOVER" to "发现", "RECORDS" to "记录", "PROFILE" to "我的")

    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable() and hasClickAction())

    @Test
    fun opensEachPageOnHomeFirst() {
        pages.forEachIndexed { index, (page, label) ->
            // HOME is where the app opens, with the shell's bottom bar.
            if (index == 0) pages.forEach { tab(it.second).assertExists() } else tab(label).performClick()
            rule.waitForIdle()
            println("== $page ==")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            screenshot(File("target/screens/$page.png"))
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        ) + node.children.flatMap(::texts)

    // Compose's captureToImage waits for a frame callback that never comes here; PixelCopy works.
    private fun screenshot(file: File) {
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
