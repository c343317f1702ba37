/*
 * Decides whether a training session may keep running, returning true only while it is neither
 * disposed nor invalidated and the latest continuation check passes. When that check fails it
 * invalidates the session once: it cancels saving, drops the run, camera, frame and voice, clears
 * permission, consent and posture flags, reports the outcome through the latest callbacks, and
 * marks the session finished with a message. All state comes in as Compose state holders, so the
 * calling UI observes every reset.
 */
package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.vision.CaptureFrame
import kotlinx.coroutines.Job

internal fun checkEligibility(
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
): Boolean {
    // Disposed or already-invalidated sessions return false with no side effects, so repeated
    // calls never repeat the teardown.
    if (disposed.value.not()) {
        if (invalidated.value.not()) {
            // Consent withdrawn: tear down the running session and report it as invalidated.
            if (latestCanContinue.value().not()) {
                // Set first, so any later call takes the already-invalidated branch.
                invalidated.value = true
                saveJob.value?.cancel()
                saveJob.value = null
                saving.value = false
                retainedRun?.discard("consent-invalidated")
                run.value = null
                vibrator?.cancel()
                captureRequested.value = false
                camera.value?.close()
                camera.value = null
                frame.value = null
                voice.value?.close()
                voice.value = null
                pendingPermission.value = null
                agreed.value = false
                postureReady.value = false
                live.value = false
                // Callbacks are read from State at call time, so the most recently supplied
                // lambdas get the unfinished, invalidated-completion and not-saved results.
                latestUnfinished.value(false)
                latestCompletion.value(
                    trainingInvalidatedCompletion(
                        sessionKey = sessionKey,
                        sessionId = null,
                    ),
                )
                latestSaved.value(false)
                finished.value = true
                message.value = CONSENT_INVALIDATED
                return false
            }
            return true
        }
        return false
    }
    return false
}
