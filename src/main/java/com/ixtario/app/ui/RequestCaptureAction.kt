/*
 * Wraps a capture request as a plain no-argument function so it can be passed around as a
 * callback. The constructor keeps every input, and each invocation forwards all of them unchanged,
 * by name, to requestCapture. Shared screen values are held as their MutableState and State
 * holders, not as copied values. So whatever requestCapture reads from them reflects the state
 * when the action runs, not when it was built. This includes the latest callbacks held in the
 * State-wrapped lambdas.
 */
package com.ixtario.app.ui

import android.content.Context
import android.os.Vibrator

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.vision.CaptureFrame

import kotlinx.coroutines.Job

/**
 * Plain fields such as guidedOnly, completion, exercise and exerciseId are fixed at construction.
 * If they change, a new action has to be built for requestCapture to see the new values.
 * permission may be null and is passed on as is.
 */
internal class RequestCaptureAction(
    private val guidedOnly: Boolean,
    private val hasCameraPermission: (Context) -> Boolean,
    private val context: Context,
    private val consent: TrainingConsent,
    private val permission: ManagedActivityResultLauncher<String, Boolean>?,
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
    private val owner: LifecycleOwner,
    private val exerciseId: String,
    private val fullScreen: MutableState<Boolean>,
    private val revision: MutableIntState,
) : () -> Unit {
    // Takes no arguments and returns Unit, matching the () -> Unit supertype so the object fits
    // wherever such a callback is expected.
    override fun invoke() {
        // Named arguments tie each field to its parameter, so any new requestCapture parameter
        // without a default needs a matching field here.
        requestCapture(
            guidedOnly = guidedOnly,
            hasCameraPermission = hasCameraPermission,
            context = context,
            consent = consent,
            permission = permission,
            sessionKey = sessionKey,
            disposed = disposed,
            invalidated = invalidated,
            latestCanContinue = latestCanContinue,
            saveJob = saveJob,
            saving = saving,
            retainedRun = retainedRun,
            run = run,
            vibrator = vibrator,
            captureRequested = captureRequested,
            camera = camera,
            frame = frame,
            voice = voice,
            pendingPermission = pendingPermission,
            agreed = agreed,
            postureReady = postureReady,
            live = live,
            finished = finished,
            message = message,
            latestUnfinished = latestUnfinished,
            latestCompletion = latestCompletion,
            latestSaved = latestSaved,
            foreground = foreground,
            guidanceWithoutCamera = guidanceWithoutCamera,
            exercise = exercise,
            completion = completion,
            owner = owner,
            exerciseId = exerciseId,
            fullScreen = fullScreen,
            revision = revision,
        )
    }
}
