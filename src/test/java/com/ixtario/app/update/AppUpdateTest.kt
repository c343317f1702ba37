package com.ixtario.app.update

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixtario.app.LabServers
import com.ixtario.app.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The update job against the update replacement (download.vendor.example, served by
 * stubs/lab_server.py through its https proxy), as the tests' JVM settings reach it.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    val rule = createAndroidComposeRule<MainActivity>()

    // Asked for on PROFILE, not offered on HOME by the automatic check.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(LabServers.updateCheckedNow).around(rule)

    companion object {
        @BeforeClass @JvmStatic
        fun startLab() = LabServers.ensureRunning()
    }

    private val offer = JSONObject(File("stubs/lab_update.json").readText())

    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun profileCheckOffersTheUpdateAndDownloadsItsPackage() {
        rule.onNode(hasText("我的") and isSelectable()).performClick()
        rule.onNode(hasText("检查更新") and hasClickAction()).performScrollTo().performClick()
        waitFor("发现新版本 ${offer.getString("versionName")}")
        rule.onNodeWithText(offer.getString("notes")).assertExists()
        rule.onNodeWithText("安装包约 1 MB").assertExists()
        rule.onNode(hasText("下载更新") and hasClickAction()).performClick()
        // The length and SHA-256 checks pass; Robolectric cannot read the package's signing
        // certificates, so verifyPackage ends the download in the failure message.
        waitFor("下载或校验失败，请重试")
    }

    @Test
    fun aPackageWhoseBytesDoNotMatchTheManifestHashIsRefused() = runBlocking {
        val client = AppUpdateClient()
        val update = client.check()!!
        val refused = runCatching { client.download(rule.activity, update.copy(sha256 = "0".repeat(64))) }
        assertEquals("Check failed.", refused.exceptionOrNull()?.message)
        // With the manifest's own hash the download passes that check and stops only at the
        // signing certificates in verifyPackage.
        val unsigned = runCatching { client.download(rule.activity, update) }
        assertEquals("Required value was null.", unsigned.exceptionOrNull()?.message)
        assertFalse(File(rule.activity.cacheDir, "updates/update.apk").exists())
    }
}
