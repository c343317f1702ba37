/*
 * Replaces the challenge with a fresh one fetched off the main thread, then clears the entered
 * otp.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resetChallenge(model: AccessViewModel) {
    model.challenge = withContext(Dispatchers.IO) { requestPhoneChallenge(model) }
    model.otp = ""
}
