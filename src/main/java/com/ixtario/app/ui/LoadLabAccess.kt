/*
 * Fetches access for the verification's session through the model's client, the same call as
 * loadCurrentAccess.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabAccess
import com.ixtario.app.access.PhoneVerification

suspend fun loadLabAccess(
    model: AccessViewModel,
    verification: PhoneVerification,
): LabAccess = model.client.access(verification.session)
