/*
 * Single-method factory that builds an ExerciseCapture for a context and lifecycle owner, which
 * reports frames and errors through the two given callbacks.
 */
package com.ixtario.app.ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.vision.CaptureError
import com.ixtario.app.vision.CaptureFrame

fun interface ExerciseCaptureFactory {
    fun create(
        context: Context,
        owner: LifecycleOwner,
        onFrame: (CaptureFrame) -> Unit,
        onError: (CaptureError) -> Unit,
    ): ExerciseCapture
}
