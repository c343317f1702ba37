/*
 * Verifies the entered code off the main thread, stores the result, and for a complete one loads
 * access and invokes the callback.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabRegistration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun authenticatePhone(
    model: AccessViewModel,
    onAuthenticated: (Boolean) -> Unit,
) {
    val verification = withContext(Dispatchers.IO) {
        requestPhoneVerification(model)
    }
    model.verification = verification
    // Incomplete results stay stored; the callback is not invoked.
    if (!verification.complete) return
    val access = withContext(Dispatchers.IO) { loadLabAccess(model, verification) }
    model.accept(LabRegistration(verification.session, access))
    onAuthenticated(false)
}
