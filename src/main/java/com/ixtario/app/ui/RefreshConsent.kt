/*
 * Suspends on the model's loadConsent call, adding nothing of its own.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel

internal suspend fun refreshConsent(model: AccessViewModel) {
    model.loadConsent()
}
