/*
 * Returns the bytes from access.client.speech for the text, called on the IO dispatcher, and
 * throws unless access is granted and training may continue.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun speakText(
    access: AccessViewModel,
    canContinueTraining: () -> Boolean,
    text: String,
): ByteArray {
    check(access.entryContext().accessGranted && canContinueTraining())
    val session = checkNotNull(access.registration).session
    return withContext(Dispatchers.IO) {
        access.client.speech(session, text)
    }
}
