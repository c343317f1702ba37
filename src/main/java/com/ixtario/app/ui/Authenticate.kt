/*
 * Logs in, then requests access, each on the IO dispatcher, and hands both results to the model as
 * one registration.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun authenticate(
    model: AccessViewModel,
    onAuthenticated: (Boolean) -> Unit,
) {
    val session =
        withContext(Dispatchers.IO) {
            loginLab(model)
        }
    // Access needs the session from the login step, so these calls must run in order.
    val access =
        withContext(Dispatchers.IO) {
            accessLab(model, session)
        }
    model.accept(
        LabRegistration(
            session = session,
            access = access,
        ),
    )
    onAuthenticated(false)
}
