/*
 * Fetches access for the verification's session through the model's client; authenticateCurrent
 * runs it on the IO dispatcher.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabAccess
import com.ixtario.app.access.PhoneVerification

suspend fun loadCurrentAccess(
    model: AccessViewModel,
    verification: PhoneVerification,
): LabAccess = model.client.access(verification.session)
