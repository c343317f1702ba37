/*
 * Submits the current challenge id and entered otp; throws if no challenge exists.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.PhoneVerification

suspend fun requestPhoneVerification(
    model: AccessViewModel,
): PhoneVerification = model.client.verifyPhone(model.challenge!!.id, model.otp)
