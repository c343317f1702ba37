package com.ixtario.app.ui

import android.content.Context
import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.training.TrainingHapticThrottle
import com.ixtario.app.vision.CaptureFrame
import kotlinx.coroutines.Job

/**
 * Holds what the training screen captured for its camera effect and hands it to
 * startTrainingCapture.
 */
class TrainingCaptureEffect(
    private val guidedOnly: Boolean,
    private val consent: TrainingConsent,
    private val factory: ExerciseCaptureFactory,
    private val context: Context,
    private val owner: LifecycleOwner,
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
    private val handTracking: Boolean,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The camera effect of the training screen, run with the DisposableEffectScope of its effect.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The two Boolean fields, guidedOnly first and handTracking last, must keep their
        // positions. They share a type, so exchanging them compiles silently, and the same holds
        // for the many MutableState<Boolean> fields.
        return startTrainingCapture(
            guidedOnly, consent, factory, context, owner, sessionKey, disposed, invalidated,
            latestCanContinue, saveJob, saving, retainedRun, run, vibrator, captureRequested,
            camera, frame, voice, pendingPermission, agreed, postureReady, live, finished, message,
            latestUnfinished, latestCompletion, latestSaved, guidanceWithoutCamera, result,
            lastFrameAt, revision, haptics, vibrationOn, exerciseId, handTracking,
        )
    }
}
