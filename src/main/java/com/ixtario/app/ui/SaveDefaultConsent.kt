/*
 * Saves consent using saveConsent's default argument instead of an explicit value.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel

internal suspend fun saveDefaultConsent(model: AccessViewModel) {
    model.saveConsent()
}
