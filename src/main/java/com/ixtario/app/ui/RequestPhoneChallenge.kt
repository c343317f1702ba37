/*
 * Asks the model's client for a new challenge for the model's phone.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabChallenge

suspend fun requestPhoneChallenge(model: AccessViewModel): LabChallenge =
    model.client.requestPhoneChallenge(model.phone)
