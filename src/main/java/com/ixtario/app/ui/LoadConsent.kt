/*
 * Suspending wrapper that hands consent loading straight to the model.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel

suspend fun loadConsent(model: AccessViewModel) {
    model.loadConsent()
}
