/*
 * Guards the hand-off of a finished training completion. It first re-checks through
 * checkEligibility that the session may still go on, and only then passes the completion to the
 * current measured callback. If the check fails it throws a CancellationException, so a coroutine
 * running this ends as cancelled rather than failed.
 */
package com.ixtario.app.ui

import android.os.Vibrator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixtario.app.vision.CaptureFrame

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

internal suspend fun saveCompletion(
    completion: TrainingCompletion,
    sessionKey: String,
    disposed: MutableState<Boolean>,
    invalidated: MutableState<Boolean>,
    latestCanContinue: State<() -> Boolean>,
    saveJob: MutableState<Job?>,
    saving: MutableState<Boolean>,
    retainedRun: TrainingRunHolder?,
    consent: TrainingConsent,
    run: MutableState<ExerciseTrainingRun?>,
    vibrator: Vibrator?,
    captureRequested: MutableState<Boolean>,
    camera: MutableState<ExerciseCapture?>,
    frame: MutableState<CaptureFrame?>,
    voice: MutableState<TrainingVoice?>,
    pendingPermission: MutableState<Int?>,
    agreed: MutableState<Boolean>,
    postureReady: MutableState<Boolean>,
    live: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    message: MutableState<String?>,
    latestUnfinished: State<(Boolean) -> Unit>,
    latestCompletion: State<(TrainingCompletion) -> Unit>,
    latestSaved: State<(Boolean) -> Unit>,
    latestMeasured: State<suspend (TrainingCompletion) -> Unit>,
) {
    // The completion itself is not given to the check, so eligibility depends only on the shared
    // session state and callbacks passed here.
    if (
        !checkEligibility(
            sessionKey,
            disposed,
            invalidated,
            latestCanContinue,
            saveJob,
            saving,
            retainedRun,
            consent,
            run,
            vibrator,
            captureRequested,
            camera,
            frame,
            voice,
            pendingPermission,
            agreed,
            postureReady,
            live,
            finished,
            message,
            latestUnfinished,
            latestCompletion,
            latestSaved,
        )
    ) {
        // Throwing skips latestMeasured entirely. A caller that catches exceptions around this
        // call must rethrow this one to keep coroutine cancellation intact.
        throw CancellationException("Training eligibility changed")
    }
    // The callback is read from its State at this moment, so the newest one receives the
    // completion. Because it suspends, this function returns only after it finishes.
    latestMeasured.value(completion)
}
