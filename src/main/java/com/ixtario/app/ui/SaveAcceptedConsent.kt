/*
 * Saves consent by passing true explicitly to the model's saveConsent.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel

internal suspend fun saveAcceptedConsent(model: AccessViewModel) {
    model.saveConsent(true)
}
