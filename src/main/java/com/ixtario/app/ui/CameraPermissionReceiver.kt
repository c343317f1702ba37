package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.vision.CaptureFrame
import kotlinx.coroutines.Job

/**
 * Holds what the training screen captured for the camera permission request and hands it, with
 * the answer, to receiveCameraPermission.
 */
class CameraPermissionReceiver(
    private val consent: TrainingConsent,
    private val guidedOnly: Boolean,
    private val sessionKey: String,
    private val disposed: MutableState<Boolean>,
    private val invalidated: MutableState<Boolean>,
    private val latestCanContinue: State<() -> Boolean>,
    private val saveJob: MutableState<Job?>,
    private val saving: MutableState<Boolean>,
    private val retainedRun: TrainingRunHolder?,
    private val run: MutableState<ExerciseTrainingRun?>,
    private val vibrator: Vibrator?,
    private val captureRequested: MutableState<Boolean>,
    private val camera: MutableState<ExerciseCapture?>,
    private val frame: MutableState<CaptureFrame?>,
    private val voice: MutableState<TrainingVoice?>,
    private val pendingPermission: MutableState<Int?>,
    private val agreed: MutableState<Boolean>,
    private val postureReady: MutableState<Boolean>,
    private val live: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val latestUnfinished: State<(Boolean) -> Unit>,
    private val latestCompletion: State<(TrainingCompletion) -> Unit>,
    private val latestSaved: State<(Boolean) -> Unit>,
    private val foreground: MutableState<Boolean>,
    private val guidanceWithoutCamera: MutableState<Boolean>,
    private val exercise: ExerciseDefinition,
    private val completion: TrainingCompletion?,
    private val exerciseId: String,
    private val revision: MutableIntState,
) : (Boolean) -> Unit {
    /**
     * Called with the camera permission answer: true when it was granted.
     */
    override fun invoke(granted: Boolean) {
        // Arguments are matched by position: consent to revision, then the answer last. Most fields
        // share the type MutableState<Boolean>, so swapping two of them still compiles but hands
        // the target the wrong state.
        return receiveCameraPermission(
            consent, guidedOnly, sessionKey, disposed, invalidated, latestCanContinue, saveJob,
            saving, retainedRun, run, vibrator, captureRequested, camera, frame, voice,
            pendingPermission, agreed, postureReady, live, finished, message, latestUnfinished,
            latestCompletion, latestSaved, foreground, guidanceWithoutCamera, exercise, completion,
            exerciseId, revision, granted,
        )
    }
}
