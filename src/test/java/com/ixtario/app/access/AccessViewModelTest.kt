package com.ixtario.app.access

import android.os.Looper
import com.ixtario.app.LabServers
import com.ixtario.app.onboarding.EntryContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drives AccessViewModel against the lab stand-in (stubs/lab_server.py) the way the access screens
 * do: each action runs through perform, its calls on Dispatchers.IO.
 */
@RunWith(RobolectricTestRunner::class)
class AccessViewModelTest {
    private val model = AccessViewModel()

    @Before
    fun startLab() = LabServers.ensureRunning()

    // perform runs on the main looper: idle it until the action has finished.
    private fun finish() {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.busy) return
            Thread.sleep(10)
        }
        fail("the access action did not finish")
    }

    // As the sign-in screen does: password sign-in, then the access check for its session.
    private fun signIn(username: String, password: String) {
        model.username = username
        model.password = password
        model.perform {
            val session = withContext(Dispatchers.IO) { model.client.passwordLogin(model.username, model.password) }
            val access = withContext(Dispatchers.IO) { model.client.access(session) }
            model.accept(LabRegistration(session, access))
        }
        finish()
    }

    @Test
    fun passwordSignInAcceptsAListedAccount() {
        signIn("lab-patient", "lab-patient-pass")
        assertNull(model.message)
        assertEquals("lab-user-patient-1", model.registration?.session?.userId)
    }

    @Test
    fun wrongPasswordIsRefusedWithItsMessage() {
        signIn("lab-patient", "not-the-password")
        assertNull(model.registration)
        assertEquals("\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u6b63\u786e", model.message)
    }

    @Test
    fun accessCheckRefusesSoEntryGrantsNoAccess() {
        signIn("lab-patient", "lab-patient-pass")
        // As TrainingStarter does before it reads entryContext().
        model.perform { model.refreshAccess() }
        finish()
        assertNull(model.message)
        assertEquals(EntryContext("lab-user-patient-1", accessGranted = false), model.entryContext())
        // The reason TrainingStarter maps to its message (no consent reason: "no valid training
        // authorisation").
        val access = model.registration!!.access
        assertFalse(access.allowed)
        assertEquals("no_entitlement", access.reason)
        assertNull(model.currentSyncSession())
    }

    @Test
    fun registrationCodeIsRefusedWithItsError() {
        model.code = "LAB-CODE-0001"
        // As the code step does: preview the code before registering with it.
        model.perform { model.preview = withContext(Dispatchers.IO) { model.client.validateCode(model.code) } }
        finish()
        assertNull(model.preview)
        assertNull(model.registration)
        assertEquals(
            "\u6ce8\u518c\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u6838\u5bf9\u540e\u91cd\u8bd5",
            model.message,
        )
    }

    @Test
    fun signOutClearsTheRegistrationAndEndsTheSession() {
        signIn("lab-patient", "lab-patient-pass")
        val session = model.registration!!.session
        var signedOut = false
        model.signOut { signedOut = true }
        assertTrue(signedOut)
        assertNull(model.registration)
        assertEquals(EntryContext(), model.entryContext())
        finish()
        assertFalse(model.remoteSignOutPending)
        // The server no longer knows the session.
        val refused = try {
            model.client.access(session)
            null
        } catch (exception: AccessLabException) {
            exception
        }
        assertNotNull(refused)
        assertEquals("session_revoked", refused!!.code)
        assertEquals(401, refused.status)
    }
}
