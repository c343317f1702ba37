/*
 * Empty DisposableEffect cleanup for effects with nothing to release.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal object NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
