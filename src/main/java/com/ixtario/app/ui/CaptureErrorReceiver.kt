package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixtario.app.vision.CaptureError
import com.ixtario.app.vision.CaptureFrame

/**
 * Holds what the training capture captured for its errors and hands it, with the error, to
 * receiveCaptureError.
 */
class CaptureErrorReceiver(
    private val run: MutableState<ExerciseTrainingRun?>,
    private val vibrator: Vibrator?,
    private val captureRequested: MutableState<Boolean>,
    private val camera: MutableState<ExerciseCapture?>,
    private val frame: MutableState<CaptureFrame?>,
    private val voice: MutableState<TrainingVoice?>,
    private val revision: MutableIntState,
    private val message: MutableState<String?>,
) : (CaptureError) -> Unit {
    /**
     * Called with the error the capture reports.
     */
    override fun invoke(error: CaptureError) {
        // The eight captured values go first, in field order, and the error goes last.
        return receiveCaptureError(
            run, vibrator, captureRequested, camera, frame, voice, revision, message, error,
        )
    }
}
