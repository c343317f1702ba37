/*
 * Asks the model's client for a challenge sent to the model's phone.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabChallenge

internal suspend fun requestChallenge(model: AccessViewModel): LabChallenge =
    model.client.requestPhoneChallenge(model.phone)
