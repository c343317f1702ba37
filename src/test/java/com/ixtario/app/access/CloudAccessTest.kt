/*
 * Exercises the cloud access layer through the account page: AccessEntry is composed on a model
 * whose client talks to the native center, the consent service and a SharedPreferences
 * registration store. The tests type into the page's fields and click its buttons, or call
 * model.perform directly, then wait until the main looper is idle, the model is no longer busy and
 * the given condition holds. The assertions read what the actions left on the model, such as
 * message, registration and savedConsent. The lab server is started once, before any test.
 */
package com.ixtario.app.access

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ixtario.app.LabServers
import com.ixtario.app.ui.AccessEntry
import com.ixtario.app.ui.MotionLegalDocument
import com.ixtario.app.ui.componentActivityKnown
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The cloud mode of the access layer, handed in as its caller would: AccessViewModel with an
 * AccessLabClient on the native center, the consent service and the registration store, with the
 * app's bundled legal texts. The center and consent stand-ins are stubs/lab_server.py's, reached
 * through its https proxy; the account page is AccessEntry on that model.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CloudAccessTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(componentActivityKnown).around(compose)

    companion object {
        @BeforeClass @JvmStatic
        fun startLab() = LabServers.ensureRunning()
    }

    /**
     * Read when the test instance is built; a missing file or key fails every test.
     */
    private val anonKey = JSONObject(File("stubs/cloud_settings.json").readText()).getString("anon_key")
    /**
     * JUnit builds a new instance for each test, so each test gets its own device id. The last
     * test signs in under a second id to show that the sessions of two devices stay apart.
     */
    private val deviceId = "test-device-${UUID.randomUUID()}"
    /**
     * Each consent key maps to the text of legal/<key>.txt in the app's assets, read once when the
     * model is built.
     */
    private val model = RuntimeEnvironment.getApplication().let { app ->
        AccessViewModel(
            AccessLabClient(
                nativeCenter = NativeCenterClient(anonKey, deviceId),
                consents = MotionConsentClient(
                    deviceId,
                    MotionLegalDocument.VERSION,
                    consentKeys.associateWith { key -> app.assets.open("legal/$key.txt").bufferedReader().use { it.readText() } },
                ),
                registrationStore = RegistrationPreferences(app.getSharedPreferences("registration", Context.MODE_PRIVATE)),
            ),
        )
    }

    /**
     * Even a condition that holds at once still waits for busy to clear.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        !model.busy && condition()
    }

    /**
     * Of the five callbacks, only the last does anything here: it signs out with an empty
     * completion.
     */
    private fun accountPage() = compose.setContent { AccessEntry(model, {}, {}, {}, { model.signOut {} }) }

    private fun signIn(password: String) {
        compose.onNode(hasText("用户名") and hasSetTextAction()).performTextReplacement("cloud-patient")
        compose.onNode(hasText("密码") and hasSetTextAction()).performTextReplacement(password)
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
        // Returns on either outcome: a message, or a registration together with its saved consent.
        // Because && binds tighter than ||, a registration without savedConsent keeps the wait
        // going.
        waitUntil { model.message != null || model.registration != null && model.savedConsent != null }
    }

    @Test
    fun signInIsRefusedForAWrongPasswordThenAcceptedWithTheAccessCheckRefused() {
        accountPage()
        signIn("not-the-password")
        assertEquals("\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u6b63\u786e", model.message)
        signIn("cloud-patient-pass")
        compose.onNodeWithText("云端测试患者").assertExists()
        // The center's feature access always refuses: no training authorisation.
        compose.onNodeWithText("训练授权：暂未开通").assertExists()
        // As TrainingStarter asks before a start (consent not given yet reads as consent_required).
        model.perform { model.refreshAccess() }
        // Waits only for the perform above to finish.
        waitUntil { true }
        assertEquals("no_entitlement", model.registration!!.access.reason)
        assertFalse(model.entryContext().accessGranted)
        // Speech goes to speech.example with the center session.
        val audio = model.client.speech(model.registration!!.session, "请慢慢抬起手臂")
        // A WAV file is a RIFF container, so its first four bytes are the ASCII letters RIFF.
        assertEquals("RIFF", String(audio, 0, 4))
    }

    @Test
    fun sharedConsentChoicesAreSavedAndReadBackAfterANewSignIn() {
        accountPage()
        signIn("cloud-patient-pass")
        // The consent of a new sign-in reads back at revision 0. The single save below brings it
        // to 1 by the second sign-in.
        assertEquals(0, model.savedConsent!!.revision)
        // As the terms and privacy dialogs' agreement does; the sensitive-data choice is its checkbox.
        model.consent = true
        model.privacyConsent = true
        model.sensitiveConsent = true
        compose.onNode(hasText("保存选择") and hasClickAction()).performClick()
        waitUntil { model.message != null }
        assertEquals("\u9009\u62e9\u5df2\u4fdd\u5b58", model.message)
        // The button is scrolled into view first, since at the configured screen size it may sit
        // below the visible part of the page.
        compose.onNode(hasText("注销") and hasClickAction()).performScrollTo().performClick()
        // The next sign-in must wait until the remote sign-out has ended.
        waitUntil { !model.remoteSignOutPending }
        signIn("cloud-patient-pass")
        val read = model.savedConsent!!
        assertEquals(1, read.revision)
        assertTrue(read.satisfied && read.matchesBundled)
        assertTrue(model.consent && model.privacyConsent && model.sensitiveConsent)
    }

    @Test
    fun aRegistrationCodeIsRefused() {
        model.code = "MOTION-2026-0001"
        model.perform { model.preview = withContext(Dispatchers.IO) { model.client.validateCode(model.code) } }
        // As at the access check above, this waits only for the model to stop being busy.
        waitUntil { true }
        assertEquals(null, model.preview)
        assertEquals("\u6ce8\u518c\u7801\u4e0d\u53ef\u7528", model.message)
    }

    @Test
    fun signOutEndsTheDeviceSessionAndTheTokenAtTheCenter() {
        accountPage()
        signIn("cloud-patient-pass")
        val session = model.registration!!.session
        model.signOut {}
        waitUntil { !model.remoteSignOutPending }
        // If access does not throw, exceptionOrNull is null and the cast fails the test.
        val token = runCatching { model.client.access(session) }.exceptionOrNull() as AccessLabException
        assertEquals(401, token.status)
        // The same account signed in on another device cannot use this device's ended session.
        val other = NativeCenterClient(anonKey, "other-device-${UUID.randomUUID()}").passwordLogin("cloud-patient", "cloud-patient-pass")
        // The other device's session is checked by a client that carries this test's ended device
        // id, and the center answers with device_session_expired instead of a grant.
        assertEquals("device_session_expired", NativeCenterClient(anonKey, deviceId).access(other).reason)
    }
}
