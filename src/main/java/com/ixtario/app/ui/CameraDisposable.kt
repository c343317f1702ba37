/*
 * Releases a camera capture when its DisposableEffect ends, then clears the shared camera slot and
 * the last frame.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ixtario.app.vision.CaptureFrame

internal class CameraDisposable(
    private val capture: ExerciseCapture,
    private val camera: MutableState<ExerciseCapture?>,
    private val frame: MutableState<CaptureFrame?>,
) : DisposableEffectResult {
    override fun dispose() {
        capture.close()
        // The identity check leaves a different capture stored in the slot in place.
        if (camera.value === capture) camera.value = null
        frame.value = null
    }
}
