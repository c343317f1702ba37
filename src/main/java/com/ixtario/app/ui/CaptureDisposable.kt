package com.ixtario.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CaptureDisposable(
    private val instance: ExerciseCapture,
    private val cameraState: MutableState<ExerciseCapture?>,
) : DisposableEffectResult {
    override fun dispose() {
        instance.close()
        // Clears the shared state only if it still points here, keeping any newer capture.
        if (cameraState.value === instance) {
            cameraState.value = null
        }
    }
}
