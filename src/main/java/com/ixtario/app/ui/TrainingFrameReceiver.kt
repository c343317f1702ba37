package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.training.TrainingHapticThrottle
import com.ixtario.app.vision.CaptureFrame
import kotlinx.coroutines.Job

/**
 * Holds what the training capture captured for its frames and hands it, with each frame, to
 * receiveTrainingFrame.
 */
class TrainingFrameReceiver(
    private val token: Int?,
    private val consent: TrainingConsent,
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
    private val guidanceWithoutCamera: MutableState<Boolean>,
    private val result: MutableState<TrainingCompletion?>,
    private val lastFrameAt: MutableLongState,
    private val revision: MutableIntState,
    private val haptics: TrainingHapticThrottle,
    private val vibrationOn: State<Boolean>,
    private val exerciseId: String,
) : (CaptureFrame) -> Unit {
    /**
     * Called with each frame the capture hands on.
     */
    override fun invoke(captured: CaptureFrame) {
        // token is the consent token of the capture and may be null, which the target rejects. The
        // captured holders keep their identity across frames, and only their contents may change.
        return receiveTrainingFrame(
            token, consent, sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving,
            retainedRun, run, vibrator, captureRequested, camera, frame, voice, pendingPermission,
            agreed, postureReady, live, finished, message, latestUnfinished, latestCompletion,
            latestSaved, guidanceWithoutCamera, result, lastFrameAt, revision, haptics, vibrationOn,
            exerciseId, captured,
        )
    }
}
