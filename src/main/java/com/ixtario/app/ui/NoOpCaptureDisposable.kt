/*
 * A dispose result that does nothing, for effects with no capture to release.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.DisposableEffectResult

class NoOpCaptureDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
