/*
 * Checks that NativeRegistration.submit can be called again after a failed signup without creating
 * a second identity. Center keeps identities in memory: createIdentity stores the username and
 * counts each creation, and two flags make one call fail, either before anything is stored or
 * after the identity is stored. Each test builds two NativeRegistration objects on the same Center
 * and the same registration preferences, so the second submit sees what the first one left there.
 * Both tests must end with one identity, and the result must carry that identity's user id.
 */
package com.ixtario.app.access

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Code registration resumed from the app's own checkpoint store; the center is a test double. */
@RunWith(RobolectricTestRunner::class)
class NativeRegistrationTest {
    /** Holds identities by username; signup can fail before or after the identity is created. */
    private class Center(var failSignup: Boolean = false, var loseSignupReply: Boolean = false) : NativeRegistrationPort {
        /**
         * Maps each username to its password and its user id.
         */
        val identities = mutableMapOf<String, Pair<String, String>>()
        var created = 0

        private fun session(userId: String) = LabSession("token", "refresh", userId, "patient", Instant.now().plusSeconds(600))

        override fun preview(code: String) = LabCodePreview("patient", "full", 30, CODE_ID)
        override fun checkLegal(consent: SharedRegistrationConsent) = Unit
        override fun createIdentity(attempt: CodeRegistrationAttempt): LabSession {
            // Fails one call with 503 before anything is stored, then clears the flag so that the
            // retry gets through.
            if (failSignup) { failSignup = false; throw AccessLabException("native_request_failed", 503) }
            // A username that is already stored is refused, so a retry that called createIdentity
            // again after a lost reply would fail here.
            if (attempt.username in identities) throw AccessLabException("native_request_failed", 422, false)
            val userId = UUID.randomUUID().toString()
            identities[attempt.username] = attempt.password to userId
            created++
            if (loseSignupReply) { loseSignupReply = false; throw AccessLabException("native_request_failed", 502) }
            return session(userId)
        }
        override fun authenticate(username: String, password: String): LabSession {
            // An unknown username and a wrong password both fail with invalid_credentials and
            // status 400.
            val (known, userId) = identities[username] ?: throw AccessLabException("invalid_credentials", 400, false)
            if (known != password) throw AccessLabException("invalid_credentials", 400, false)
            return session(userId)
        }
        override fun ensureProfile(session: LabSession, attempt: CodeRegistrationAttempt) = session
        override fun activate(session: LabSession, codeId: String) = Unit
        override fun readConsent(session: LabSession) = MotionConsentState(
            VERSION, consentKeys.associateWith { "0".repeat(64) }, true, 0, consentKeys.associateWith { false }, false, true,
        )
        override fun saveConsent(session: LabSession, write: MotionConsentWrite) = readConsent(session)
        override fun registerDevice(session: LabSession) = Unit
        /**
         * Access always refuses, and neither test reads it.
         */
        override fun access(session: LabSession) = LabAccess(false, "no_entitlement", null, null, null, null)
    }

    private val attempt = CodeRegistrationAttempt(
        "ABCD-1234", "lab_user", "lab-user-pass", "Lab", "Secure2026",
        SharedRegistrationProfile.fromInput("60", "female", "9"),
        SharedRegistrationConsent(VERSION, termsAccepted = true, privacyAccepted = true, sensitiveAccepted = false),
    )

    private fun registration(center: Center) = NativeRegistration(
        center,
        RegistrationPreferences(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("registration", 0)),
    )

    @Test
    fun `a retry after the identity was created signs in instead of creating it again`() {
        val center = Center(loseSignupReply = true)
        // The first submit fails in both tests, each time with a different flag.
        assertThrows(AccessLabException::class.java) { registration(center).submit(attempt) }
        val result = registration(center).submit(attempt)
        // In the lost-reply test the retry can only succeed by signing in, because createIdentity
        // would refuse the stored username. In the other test it creates the identity for the
        // first time.
        assertEquals(1, center.created)
        assertEquals(center.identities.getValue("lab_user").second, result.session.userId)
    }

    @Test
    fun `a retry after the signup never reached the center creates the identity`() {
        val center = Center(failSignup = true)
        assertThrows(AccessLabException::class.java) { registration(center).submit(attempt) }
        val result = registration(center).submit(attempt)
        assertEquals(1, center.created)
        assertEquals(center.identities.getValue("lab_user").second, result.session.userId)
    }

    private companion object {
        const val VERSION = "2026-11-03-v3"
        /**
         * A new random id for each test run, which preview returns for any code.
         */
        val CODE_ID: String = UUID.randomUUID().toString()
    }
}
