/*
 * Effect cleanup that unregisters the rotation listener, doing nothing when no DisplayManager was
 * available.
 */
package com.ixtario.app.ui

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

internal class TrainingRotationDisposable(
    private val manager: DisplayManager?,
    private val listener: TrainingRotationListener,
) : DisposableEffectResult {
override fun dispose(){manager?.unregisterDisplayListener(listener)}
}
