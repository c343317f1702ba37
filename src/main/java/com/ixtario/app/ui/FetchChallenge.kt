/*
 * Requests a phone challenge on the IO dispatcher and stores the result in the model's challenge.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchChallenge(model: AccessViewModel) {
    model.challenge =
        withContext(Dispatchers.IO) {
            requestChallenge(model)
        }
}
