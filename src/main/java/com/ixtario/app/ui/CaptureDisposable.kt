/*
 * Closes a capture when its Compose effect is disposed and releases the shared camera slot.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CaptureDisposable(
    private val capture: ExerciseCapture,
    private val camera: MutableState<ExerciseCapture?>,
) : DisposableEffectResult {
    override fun dispose() {
        capture.close()
        // The identity check leaves a newer capture already stored in the slot untouched.
        if (camera.value === capture) {
            camera.value = null
        }
    }
}
