/*
 * Finishes registration according to model.path: 0 completes a phone verification, and any other
 * value sends a code registration attempt. The result goes to model.accept, then
 * onAuthenticated(true) is called; if a client call throws, both steps are skipped.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.CodeRegistrationAttempt
import com.ixtario.app.access.SharedRegistrationConsent
import com.ixtario.app.access.SharedRegistrationProfile
import com.ixtario.app.access.registrationPasswordsMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitRegistration(
    model: AccessViewModel,
    sharedCodeRegistration: Boolean,
    onAuthenticated: (Boolean) -> Unit,
) {
    // Only path 1 compares the passwords; a mismatch sets a message and returns before any client
    // call.
    if (model.path == 1 && !registrationPasswordsMatch(model.password, model.confirmPassword)) {
        model.message = "请确认两次输入的密码一致"
        return
    }
    val registration = if (model.path == 0) {
        withContext(Dispatchers.IO) {
            // The !! throws if verification is still null.
            model.client.completePhone(model.verification!!, model.username, model.displayName)
        }
    } else {
        // A stored attempt is retried unchanged; otherwise a new one is built and remembered.
        val attempt = model.attempt ?: CodeRegistrationAttempt(
            model.code,
            model.username,
            model.password,
            model.displayName,
            if (sharedCodeRegistration) model.securityCode.trim() else null,
            if (sharedCodeRegistration) {
                // The security code, profile and consent are sent only for shared code
                // registration; otherwise each is null.
                SharedRegistrationProfile.fromInput(model.age, model.gender, model.educationYears)
            } else {
                null
            },
            if (sharedCodeRegistration) {
                SharedRegistrationConsent(
                    MotionLegalDocument.VERSION,
                    model.consent,
                    model.privacyConsent,
                    model.sensitiveConsent,
                )
            } else {
                null
            },
        ).also { model.attempt = it }
        // The attempt is stored before this call, so if it throws, the next submit resends the
        // same attempt.
        withContext(Dispatchers.IO) { model.client.registerCode(attempt) }
    }
    model.accept(registration)
    onAuthenticated(true)
}
