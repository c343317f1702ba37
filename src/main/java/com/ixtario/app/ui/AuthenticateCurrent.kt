/*
 * Finishes sign-in from the model's stored verification, loading that session's access on the IO
 * dispatcher before accepting it.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabRegistration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun authenticateCurrent(
    model: AccessViewModel,
    onAuthenticated: (Boolean) -> Unit,
) {
    // Requires a verification set earlier; null throws here.
    val verification = model.verification!!
    val session = verification.session
    val access = withContext(Dispatchers.IO) {
        loadCurrentAccess(model, verification)
    }
    model.accept(LabRegistration(session, access))
    onAuthenticated(false)
}
