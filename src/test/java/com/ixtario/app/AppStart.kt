package com.ixtario.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app the way it runs here: the lab replacements (stubs/lab_server.py), then
 * MainActivity under Robolectric. Each bottom-bar page is opened in turn; its texts are printed
 * and its screenshot is written to target/screens/<page>.png. Last, PROFILE → 检查更新 asks the update
 * replacement: its offer is printed and written to target/screens/UPDATE.png, then 下载更新 fetches
 * and checks the package.
 * Run alone with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    val rule = createAndroidComposeRule<MainActivity>()

    // The update is asked for on PROFILE below, not offered over HOME on its own.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(LabServers.updateCheckedNow).around(rule)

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
        rule.onNode(hasText("检查更新") and hasClickAction()).performScrollTo().performClick()
        // With nothing newer on offer (stubs/lab_update.json), PROFILE answers 当前暂无可用更新.
        waitFor("下载更新", "当前暂无可用更新")
        println("== UPDATE ==")
        if (rule.onAllNodes(hasText("当前暂无可用更新")).fetchSemanticsNodes().isNotEmpty()) return println("当前暂无可用更新")
        texts(rule.onNode(isDialog()).fetchSemanticsNode()).forEach(::println)
        screenshot(File("target/screens/UPDATE.png"), ShadowDialog.getLatestDialog().window!!)
        rule.onNode(hasText("下载更新") and hasClickAction()).performClick()
        // Robolectric cannot read the package's signing certificates, so the download ends in the
        // dialog's failure message once the length and SHA-256 checks have passed.
        waitFor("下载或校验失败，请重试")
        texts(rule.onNode(isDialog()).fetchSemanticsNode()).forEach(::println)
    }

    // The update calls run on Dispatchers.IO and come back through the main looper.
    private fun waitFor(vararg texts: String) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        texts.any { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        ) + node.children.flatMap(::texts)

    // Compose's captureToImage waits for a frame callback that never comes here; PixelCopy works.
    private fun screenshot(file: File, window: Window = rule.activity.window) {
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
