/*
 * Runs one exercise training session in Compose. The screen function remembers every piece of
 * session state as MutableState holders and passes them into plain top-level functions that
 * perform each transition. Control goes from the safety overlay's confirm to requestCapture,
 * sometimes through the permission launcher to receiveCameraPermission, and then to beginTraining,
 * which sets either captureRequested or guidanceWithoutCamera. The capture effect then builds a
 * camera capture whose frames reach receiveTrainingFrame, while a 250 ms loop calls tickTraining.
 * Both paths end in completeTrainingRun, which fills result and opens the completion dialog, whose
 * save button launches saveTrainingResult. ExerciseTrainingRun is not observable, so the functions
 * that change it bump revision to make the screen recompose.
 */
package com.ixtario.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Surface
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.ExerciseCoaching
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.ExercisePhase
import com.ixtario.app.training.ExerciseSessionState
import com.ixtario.app.training.MixedExerciseCatalog
import com.ixtario.app.training.TrainingHapticThrottle
import com.ixtario.app.vision.CaptureError
import com.ixtario.app.vision.CaptureFrame
import com.ixtario.app.vision.PoseCapture
import com.ixtario.app.vision.previewBounds
import com.ixtario.app.vision.previewPoint
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shown as the message once eligibility is lost mid-session; the session is torn down and nothing
 * is saved.
 */
internal const val CONSENT_INVALIDATED = "训练条件已变化，本次跟练已停止，结果不会保存。"

/**
 * Shown when the permission answer is a refusal, and also when no launcher exists to ask for the
 * camera at all.
 */
private const val CAMERA_DENIED = "未获得相机权限，无法开始动作采集。"

/** Pairs of MediaPipe pose landmark indexes drawn as the skeleton. */
private val poseLinks = listOf(
    11 to 12, 11 to 13, 13 to 15, 12 to 14, 14 to 16,
    11 to 23, 12 to 24, 23 to 24, 23 to 25, 25 to 27, 24 to 26, 26 to 28,
)

/** Builds the camera capture the screen uses unless a caller supplies another factory. */
internal val poseCaptureFactory = ExerciseCaptureFactory(::PoseCapture)

/**
 * One training session for one exercise. MotionAppShell calls it positionally with its label and
 * start check, AssignedPlanHost by name with the run id and eligibility of an assigned lesson; both
 * land on the same parameters. The session key joins the exercise and that label, so a new label
 * starts a new run. An id that names no exercise, such as the empty one MotionAppShell passes when
 * none is set, only offers the way back.
 */
@Composable
fun ExerciseTrainingScreen(
    owner: LifecycleOwner,
    exerciseId: String,
    onBack: () -> Unit,
    onMeasured: suspend (TrainingCompletion) -> Unit,
    authenticated: String,
    allowed: () -> Boolean,
    loadPayload: (suspend (String) -> ByteArray)? = null,
    exercise: ExerciseDefinition? = ExerciseCatalog.find(exerciseId),
    demoUrls: List<String>? = null,
    captureFactory: ExerciseCaptureFactory = poseCaptureFactory,
    hasCameraPermission: (Context) -> Boolean = ::cameraPermissionGranted,
    onUnfinished: (Boolean) -> Unit = {},
    onCompletion: (TrainingCompletion) -> Unit = {},
    onSaved: (Boolean) -> Unit = {},
    retainedRun: TrainingRunHolder = viewModel(),
) {
    // This check returns before bind and before the keyed block, so a missing definition never
    // binds the retained holder and never creates consent, effects or a run.
    if (exercise == null) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), Arrangement.Top, Alignment.Start) {
            MotionBackButton(onBack)
            Text("未找到这项练习，请返回后重新选择。")
        }
        return
    }
    // The key is the exercise id and the label joined by a pipe. For example, "squat" and "u1"
    // give "squat|u1", and trainingInvalidatedCompletion later takes "squat" back from before the
    // first pipe.
    val sessionKey = "$exerciseId|$authenticated"
    // The holder is bound on every composition, before the keyed block reads retainedRun.run into
    // its remembered run state.
    retainedRun.bind(sessionKey)
    // Everything remembered inside this block, and every effect started in it, is dropped and
    // rebuilt when the key changes. A new label therefore gets fresh consent, throttle, flags and
    // capture.
    key(sessionKey) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Guided content without a pose cycle is followed along without the camera.
        val guidedOnly = exercise.contentGuide != null && exercise.contentGuide.cycle == null
        // True only when the mixed catalog lists this exercise with hand tracking on. A failed
        // lookup gives false, and the value is handed to the capture before it starts.
        val handTracking = MixedExerciseCatalog.find(exercise.id)?.handTracking == true
        // Remembered per context and possibly null, so every use below goes through a safe call.
        val vibrator: Vibrator? = remember(context) { context.getSystemService(Vibrator::class.java) }
        // One consent per session key, built from the exercise posture. Its tokens tie a
        // permission answer, a capture and its frames to the request that started them.
        val consent = remember { TrainingConsent(exercise.posture) }
        val haptics = remember { TrainingHapticThrottle() }
        // These wrappers let receivers, effects and coroutines that outlive a composition read
        // .value at call time. They always call the newest lambda the caller passed, without being
        // rebuilt.
        val latestCanContinue = rememberUpdatedState(allowed)
        val latestUnfinished = rememberUpdatedState(onUnfinished)
        val latestCompletion = rememberUpdatedState(onCompletion)
        val latestSaved = rememberUpdatedState(onSaved)
        val latestMeasured = rememberUpdatedState(onMeasured)
        val agreed = remember { mutableStateOf(false) }
        // Starts from the lifecycle's current state, so a screen composed while already started
        // counts as foreground at once. The observer and requestCapture keep it current
        // afterwards.
        val foreground = remember { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
        val finished = remember { mutableStateOf(false) }
        val invalidated = remember { mutableStateOf(false) }
        // Reset to false each time the lifecycle effect starts, and passed into every eligibility
        // check.
        val disposed = remember { mutableStateOf(false) }
        // Holds the running save coroutine. save only launches a new one when this is null or no
        // longer active.
        val saveJob = remember { mutableStateOf<Job?>(null) }
        val saving = remember { mutableStateOf(false) }
        val saved = remember { mutableStateOf(false) }
        // Starts from the run the holder kept, so a session outlives a recomposition from scratch
        // while the ViewModel lives. beginTraining writes a new run into both places.
        val run = remember { mutableStateOf(retainedRun.run) }
        // beginTraining sets exactly one of these two flags, depending on guidedOnly. Either one
        // counts as an active session in inProgress and in the lifecycle observer.
        val captureRequested = remember { mutableStateOf(false) }
        val guidanceWithoutCamera = remember { mutableStateOf(false) }
        val camera = remember { mutableStateOf<ExerciseCapture?>(null) }
        val frame = remember { mutableStateOf<CaptureFrame?>(null) }
        val voice = remember { mutableStateOf<TrainingVoice?>(null) }
        val voiceStatus = remember { mutableStateOf<String?>(null) }
        // The consent token held while the system permission dialog is open.
        // receiveCameraPermission consumes it once, and an answer with no token is ignored.
        val pendingPermission = remember { mutableStateOf<Int?>(null) }
        // True while the latest accepted frame carried measurement landmarks. The header shows the
        // body-not-found hint while capture runs and this is false.
        val postureReady = remember { mutableStateOf(false) }
        val live = remember { mutableStateOf(false) }
        val message = remember { mutableStateOf<String?>(null) }
        val demoFullScreen = remember { mutableStateOf(false) }
        val fullScreen = remember { mutableStateOf(false) }
        val feedbackOptions = remember { mutableStateOf(false) }
        val speechOn = remember { mutableStateOf(true) }
        val vibrationOn = remember { mutableStateOf(true) }
        // Set by completeTrainingRun. While it is non-null, the completion dialog shows and
        // requestCapture refuses to start again.
        val result = remember { mutableStateOf<TrainingCompletion?>(null) }
        // Elapsed-realtime milliseconds of the last accepted frame, 0 before any frame.
        // receiveTrainingFrame keeps frame times above it.
        val lastFrameAt = remember { mutableLongStateOf(0L) }
        val revision = remember { mutableIntStateOf(0) }
        // Falls back to ROTATION_0 when the context has no activity, or the window, decor view or
        // display is missing.
        val rotation = remember { mutableStateOf(trainingActivity(context)?.window?.decorView?.display?.rotation ?: Surface.ROTATION_0) }
        val informationScroll = rememberScrollState()

        // The run's state is not observable; reading revision here recomposes after every change
        // the callbacks make to it.
        revision.intValue
        // Null until the first start creates a run, and every consumer below treats null as not
        // started.
        val state: ExerciseSessionState? = run.value?.state
        val paused = state?.phase == ExercisePhase.PAUSED
        // Example: after a pause the phase is PAUSED and captureRequested is false, so this is
        // false. That ends the tick loop, closes the voice and empties the spoken cue.
        val inProgress = run.value != null && !finished.value && !paused &&
            (captureRequested.value || guidanceWithoutCamera.value)
        // Wrapped in a State so the preview reads the newest coaching text through one stable
        // object.
        val feedback = rememberUpdatedState(ExerciseCoaching.text(exercise, state))

        // The launcher keeps the callback from the latest composition, so the answer reaches a
        // receiver carrying that composition's result.value as its completion.
        val permission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
            CameraPermissionReceiver(
                consent, guidedOnly, sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving,
                retainedRun, run, vibrator, captureRequested, camera, frame, voice, pendingPermission, agreed,
                postureReady, live, finished, message, latestUnfinished, latestCompletion, latestSaved,
                foreground, guidanceWithoutCamera, exercise, result.value, exerciseId, revision,
            ),
        )
        // Rebuilt each composition with the current launcher and result. It serves as the start
        // button's click handler and runs after the overlay's confirm.
        val requestCaptureAction = RequestCaptureAction(
            guidedOnly, hasCameraPermission, context, consent, permission, sessionKey, disposed, invalidated,
            latestCanContinue, saveJob, saving, retainedRun, run, vibrator, captureRequested, camera, frame, voice,
            pendingPermission, agreed, postureReady, live, finished, message, latestUnfinished, latestCompletion,
            latestSaved, foreground, guidanceWithoutCamera, exercise, result.value, owner, exerciseId, fullScreen,
            revision,
        )

        // Keyed on the owner, so a different lifecycle owner gets its own observer and teardown.
        DisposableEffect(
            owner,
            effect = TrainingLifecycleEffect(
                owner, context, foreground, disposed, run, vibrator, captureRequested, camera, frame, voice,
                revision, retainedRun, consent, guidanceWithoutCamera,
            ),
        )
        // Each change of the flag disposes the previous result and runs the capture effect again.
        // A capture is built only while the flag is true, and releaseCapture setting it false ends
        // the old one.
        DisposableEffect(
            captureRequested.value,
            effect = TrainingCaptureEffect(
                guidedOnly, consent, captureFactory, context, owner, sessionKey, disposed, invalidated,
                latestCanContinue, saveJob, saving, retainedRun, run, vibrator, captureRequested, camera, frame,
                voice, pendingPermission, agreed, postureReady, live, finished, message, latestUnfinished,
                latestCompletion, latestSaved, guidanceWithoutCamera, result, lastFrameAt, revision, haptics,
                vibrationOn, exerciseId, handTracking,
            ),
        )
        // The voice lives only while speech is switched on and a session is in progress. Turning
        // speech off, pausing or finishing disposes it.
        DisposableEffect(
            speechOn.value && inProgress,
            effect = TrainingVoiceEffect(
                speechOn.value && inProgress, context, loadPayload, voiceStatus, voice,
            ),
        )
        // Listens for display changes on the main looper. The returned disposable receives the
        // manager and listener for removal.
        DisposableEffect(owner) {
            // The manager may be null, and then no listener is registered.
            val manager = context.getSystemService(DisplayManager::class.java)
            val listener = TrainingRotationListener(trainingActivity(context), rotation)
            manager?.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
            TrainingRotationDisposable(manager, listener)
        }
        // A pose drawn before the display turned would sit in the old orientation until the next
        // frame, so it is dropped.
        LaunchedEffect(rotation.value) { frame.value = null }
        // Ticks drive preparation, rest and guided runs, and any gap between camera frames.
        LaunchedEffect(run.value, inProgress) {
            // inProgress is the value captured at launch. The loop ends through cancellation when
            // the run or inProgress key changes, not by rereading the flag.
            while (isActive && inProgress) {
                // Four ticks a second, so phase timers and guided runs advance even when no camera
                // frame arrives.
                delay(250L)
                // A tick can finish the run, and then completeTrainingRun releases the capture and
                // opens the dialog.
                tickTraining(
                    run, result, finished, message, vibrator, captureRequested, camera, frame, voice,
                    guidanceWithoutCamera, latestUnfinished, latestCompletion, revision,
                )
            }
        }
        // Empty outside a session, so pausing changes the key below and no stale cue is spoken.
        val spoken = if (inProgress) ExerciseCoaching.spoken(exercise, state) else ""
        // Runs again when the cue text or the voice instance changes, so a freshly created voice
        // speaks the current cue. The phase name is empty before a run exists.
        LaunchedEffect(spoken, voice.value) {
            voice.value?.speak(spoken, state?.phase?.name.orEmpty())
        }

        // One submission per completion, so a saved result is never sent twice.
        val submission = remember(result.value) { result.value?.let(::TrainingResultSubmission) }
        // Taps are ignored while there is nothing to submit or a save is still active. saving is
        // raised before the launch so the dialog reflects it immediately.
        val save: () -> Unit = {
            if (submission != null && saveJob.value?.isActive != true) {
                saving.value = true
                message.value = null
                // Launched in the composition's scope, so leaving the keyed block cancels a save
                // that is still running.
                saveJob.value = scope.launch {
                    saveTrainingResult(
                        submission, sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving,
                        retainedRun, consent, run, vibrator, captureRequested, camera, frame, voice,
                        pendingPermission, agreed, postureReady, live, finished, message, latestUnfinished,
                        latestCompletion, latestSaved, latestMeasured, saved,
                    )
                }
            }
        }

        // Shown until the user agrees, and hidden once the session has finished. Cancel leaves the
        // screen.
        TrainingSafetyOverlay(
            visible = !agreed.value && !finished.value,
            onConfirm = {
                // The overlay's checkbox confirms the posture and comfort the consent asks for.
                if (consent.accept(exercise.posture, comfortable = true)) {
                    // agreed is set only when the consent accepts. requestCapture checks agreed
                    // again before starting.
                    agreed.value = true
                    requestCaptureAction()
                }
            },
            onCancel = onBack,
            exercise = exercise,
        ) {
            // Provides maxHeight for the short-screen test below.
            BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
                // On short screens, and in either full-screen mode, the page hides its information
                // block, so the header carries the message instead.
                val shortViewport = maxHeight < 480.dp
                // Any of the three conditions hides the information block. Example: a 400 dp tall
                // window is short, so the header shows the message.
                val informationHidden = shortViewport || fullScreen.value || demoFullScreen.value
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MotionBackButton(onBack)
                        Column(Modifier.weight(1f)) {
                            Text(exercise.name, style = MaterialTheme.typography.titleLarge)
                            // Priority order: the message when the information block is hidden,
                            // then the body-not-found hint while capturing without landmarks, then
                            // the voice status. Each of these may be null, and then no text is
                            // drawn.
                            val status = when {
                                informationHidden && message.value != null -> message.value
                                captureRequested.value && !postureReady.value -> "未识别到身体，请调整位置"
                                else -> voiceStatus.value
                            }
                            status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        // A running session offers pause; a paused or not yet started one offers to
                        // start, which asks for the camera again.
                        if (agreed.value && !finished.value) {
                            // A paused, stopped or not yet started session offers the start
                            // button, which goes through consent, eligibility and permission
                            // again.
                            if (inProgress) {
                                OutlinedButton(
                                    onClick = { pauseTraining(run, vibrator, captureRequested, camera, frame, voice, revision) },
                                    modifier = Modifier.testTag("exercise-pause"),
                                ) { Text("暂停") }
                            } else {
                                // The label reads start while no run exists and continue once a
                                // run has been created.
                                OutlinedButton(
                                    onClick = requestCaptureAction,
                                    modifier = Modifier.testTag("exercise-start"),
                                ) { Text(if (run.value == null) "开始" else "继续") }
                            }
                        }
                    }
                    // ExerciseTrainingPageContent is built with the full set of state holders and
                    // invoked with this BoxWithConstraints scope.
                    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                        ExerciseTrainingPageContent(
                            owner, demoUrls, exercise, sessionKey, latestCanContinue, retainedRun, vibrator, consent,
                            latestUnfinished, latestCompletion, latestSaved, state, agreed, foreground, finished,
                            invalidated, exerciseId, disposed, saveJob, saving, run, captureRequested, camera, frame,
                            voice, pendingPermission, postureReady, live, message, demoFullScreen, fullScreen, revision,
                            guidedOnly, feedback, paused, context, feedbackOptions, informationScroll, inProgress,
                            shortViewport,
                        ).invoke(this)
                    }
                }
            }
        }

        // The switches write speechOn, which keys the voice effect, and vibrationOn, which
        // receiveTrainingFrame reads on each frame.
        if (feedbackOptions.value) {
            TrainingDialog(onDismiss = { feedbackOptions.value = false }) {
                Text("提示方式", style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("语音提示", Modifier.weight(1f))
                    Switch(checked = speechOn.value, onCheckedChange = { speechOn.value = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("振动提示", Modifier.weight(1f))
                    Switch(checked = vibrationOn.value, onCheckedChange = { vibrationOn.value = it })
                }
                TextButton(onClick = { feedbackOptions.value = false }, modifier = Modifier.align(Alignment.End)) {
                    Text(AppText.CLOSE)
                }
            }
        }

        // The dialog stays up as long as result holds a completion, and it shows saving progress,
        // the saved flag and the message.
        result.value?.let { completion ->
            TrainingCompletionDialog(
                result = completion,
                saving = saving.value,
                saved = saved.value,
                foreground = foreground.value,
                message = message.value,
                onBack = onBack,
                onSave = save,
                // Guided content reports its follow-along time rather than a score.
                definition = exercise.takeIf { it.contentGuide != null },
            )
        }
    }
}

/**
 * Lays the camera preview underneath and ExerciseTrainingCapturePreview on top, both filling the
 * same box.
 */
@Composable
internal fun CapturePreviewContent(
    modifier: Modifier,
    state: ExerciseSessionState?,
    guidedOnly: Boolean,
    frame: MutableState<CaptureFrame?>,
    live: MutableState<Boolean>,
    captureRequested: MutableState<Boolean>,
    feedback: State<String>,
    isLandscape: Boolean,
    fullScreen: MutableState<Boolean>,
    demoLayout: @Composable (Modifier) -> Unit,
    paused: Boolean,
    exerciseId: String,
    exercise: ExerciseDefinition,
    owner: LifecycleOwner,
    context: Context,
    message: MutableState<String?>,
    camera: MutableState<ExerciseCapture?>,
    feedbackOptions: MutableState<Boolean>,
) {
    // The caller's modifier sizes the box, and both children fill it.
    Box(modifier) {
        // The page already lays the demo beside the preview, so the preview draws none of its own;
        // in full screen ExerciseTrainingCapturePreview draws it as a small panel over the preview.
        CapturePreview(
            modifier = Modifier.fillMaxSize(),
            state = state,
            guidedOnly = guidedOnly,
            frameState = frame,
            liveState = live,
            captureRequestedState = captureRequested,
            feedbackState = feedback,
            wide = isLandscape,
            fullScreenState = fullScreen,
            demo = {},
            paused = paused,
            exerciseId = exerciseId,
            exercise = exercise,
            owner = owner,
            context = context,
            messageState = message,
            cameraState = camera,
            feedbackOptionsState = feedbackOptions,
        )
        // The phase badge of the preview already shows the stage, so no countdown is drawn here.
        ExerciseTrainingCapturePreview(
            wide = isLandscape,
            countdown = null,
            fullScreenState = fullScreen,
            demo = demoLayout,
        )
    }
}

/**
 * A scrolling column with the message in the error color, the current instruction, and either the
 * guided-only note or the exercise's pose threshold.
 */
@Composable
internal fun InformationContent(
    modifier: Modifier,
    informationScroll: ScrollState,
    state: ExerciseSessionState?,
    guidedOnly: Boolean,
    exercise: ExerciseDefinition,
    inProgress: Boolean,
    run: MutableState<ExerciseTrainingRun?>,
    finished: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Column(
        modifier = modifier.verticalScroll(informationScroll),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only present while a message is set, and tagged so tests can find it.
        message.value?.let {
            Text(
                it,
                modifier = Modifier.testTag("exercise-message"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Checked in order: finished first, then in progress (planned guidance, falling back to
        // the steps), then a paused run, else the description.
        Text(
            text = when {
                finished.value -> "本次训练已结束"
                inProgress -> state?.plannedGuidance ?: exercise.steps
                run.value != null -> "已暂停，点击继续后接着练习。"
                else -> exercise.description
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // Guided-only content never opens the camera, so it shows a note instead of the pose
        // threshold.
        Text(
            text = if (guidedOnly) "跟随示范和语音练习，不开启相机。" else exercise.observation.poseThreshold,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws the camera picture of a frame, when live is chosen and the frame carries one, else its
 * silhouette mask, with the pose skeleton and hand points on top.
 */
@Composable
internal fun PosePreview(
    frame: CaptureFrame?,
    live: Boolean,
    modifier: Modifier,
    lineColor: Color,
) {
    // The dark background stays visible whenever there is no frame or no picture to draw.
    Canvas(modifier.background(Color(0xFF101418))) {
        val current = frame ?: return@Canvas
        // When previewBounds yields null, nothing is drawn for this frame: no picture, no skeleton
        // and no hand points.
        val bounds = previewBounds(current.width, current.height, size.width, size.height) ?: return@Canvas
        // The live picture is used only when live is chosen and the frame carries one, otherwise
        // the mask. Both may be absent, and then only lines are drawn.
        val picture = (if (live) current.live else null) ?: current.mask
        // Drawing a recycled Bitmap throws, so a recycled picture is skipped while the landmarks
        // are still drawn.
        if (picture != null && !picture.isRecycled) {
            drawImage(
                picture.asImageBitmap(),
                dstOffset = IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()),
                dstSize = IntSize(
                    (bounds.right - bounds.left).roundToInt(),
                    (bounds.bottom - bounds.top).roundToInt(),
                ),
            )
        }
        // Returns null for a missing index or a landmark with visibility under 0.5. For example,
        // link 11 to 13 is drawn only when both of its landmarks pass and both map into the
        // preview.
        fun point(index: Int): Offset? {
            val landmark = current.landmarks.getOrNull(index)?.takeIf { it.visibility >= 0.5f } ?: return null
            val mapped = previewPoint(landmark.x, landmark.y, current.width, current.height, size.width, size.height)
                ?: return null
            return Offset(mapped.x, mapped.y)
        }
        poseLinks.forEach { (from, to) ->
            val start = point(from)
            val end = point(to)
            if (start != null && end != null) drawLine(lineColor, start, end, strokeWidth = 4.dp.toPx())
        }
        // Hand points have no visibility filter. Every hand landmark that maps into the preview
        // becomes a 3 dp dot.
        current.hands.flatten().forEach { landmark ->
            previewPoint(landmark.x, landmark.y, current.width, current.height, size.width, size.height)?.let {
                drawCircle(lineColor, radius = 3.dp.toPx(), center = Offset(it.x, it.y))
            }
        }
    }
}

/** The Activity behind a context, unwrapping ContextWrappers; null when there is none. */
internal fun trainingActivity(context: Context): Activity? {
    // Walks baseContext links until an Activity is found. The loop stops at the first context that
    // is not a ContextWrapper, and then the result is null.
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * The default permission check, which tests can replace through hasCameraPermission.
 */
internal fun cameraPermissionGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Writes the rotation state that keys the frame-clearing effect in the screen.
 */
internal fun setTrainingRotation(rotation: MutableState<Int>, value: Int) {
    rotation.value = value
}

/**
 * The completion reported when eligibility is lost: nothing measured, started and ended now. The
 * exercise id comes from the session id when one is known, else from the session key.
 */
internal fun trainingInvalidatedCompletion(sessionKey: String, sessionId: String?): TrainingCompletion {
    // Start and end share one instant, so the reported duration is zero. Example: key "squat|u1"
    // with a null session id gives exercise id "squat".
    val now = Instant.now()
    return TrainingCompletion(
        exerciseId = sessionId ?: sessionKey.substringBefore('|'),
        startedAt = now,
        endedAt = now,
        validSamples = 0,
        reps = 0,
        countingNote = CONSENT_INVALIDATED,
    )
}

/** Stops vibration, closes the capture and the voice, and clears the frame. */
internal fun releaseCapture(
    vibrator: Vibrator?,
    captureRequested: MutableState<Boolean>,
    camera: MutableState<ExerciseCapture?>,
    frame: MutableState<CaptureFrame?>,
    voice: MutableState<TrainingVoice?>,
) {
    // Stops any running vibration first, then clears the request flag and closes the capture and
    // voice before dropping their references.
    vibrator?.cancel()
    captureRequested.value = false
    // Closed before the reference is cleared, so the capture that was running is the one closed.
    camera.value?.close()
    camera.value = null
    frame.value = null
    voice.value?.close()
    voice.value = null
}

/** Pauses the run on the elapsed-time clock and releases the capture until it is requested again. */
internal fun pauseTraining(
    run: MutableState<ExerciseTrainingRun?>,
    vibrator: Vibrator?,
    captureRequested: MutableState<Boolean>,
    camera: MutableState<ExerciseCapture?>,
    frame: MutableState<CaptureFrame?>,
    voice: MutableState<TrainingVoice?>,
    revision: MutableIntState,
) {
    // Uses the elapsed-time clock, the same one resume, tick and frames use, so paused time is
    // measured on a single timeline.
    run.value?.pause(SystemClock.elapsedRealtime())
    // Clearing captureRequested here also ends the capture effect and, through inProgress, the
    // tick loop and the voice.
    releaseCapture(vibrator, captureRequested, camera, frame, voice)
    // The run's phase changed without an observable write, so revision forces the buttons and
    // texts to update.
    revision.intValue++
}

/**
 * The demo video ended. Playback only runs inside a session, so this is where eligibility is checked
 * again between two plays; a lost eligibility tears the session down.
 */
internal fun trainingVideoCompleted(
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
) {
    // The returned Boolean is not used here; this function only runs the check.
    checkEligibility(
        sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving, retainedRun, consent, run,
        vibrator, captureRequested, camera, frame, voice, pendingPermission, agreed, postureReady, live,
        finished, message, latestUnfinished, latestCompletion, latestSaved,
    )
}

/**
 * Starts or resumes a session once consent, eligibility and the camera permission allow it. A
 * missing permission is asked for first; the answer arrives in receiveCameraPermission.
 */
internal fun requestCapture(
    guidedOnly: Boolean,
    hasCameraPermission: (Context) -> Boolean,
    context: Context,
    consent: TrainingConsent,
    permission: ManagedActivityResultLauncher<String, Boolean>?,
    sessionKey: String,
    disposed: MutableState<Boolean>,
    invalidated: MutableState<Boolean>,
    latestCanContinue: State<() -> Boolean>,
    saveJob: MutableState<Job?>,
    saving: MutableState<Boolean>,
    retainedRun: TrainingRunHolder?,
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
    foreground: MutableState<Boolean>,
    guidanceWithoutCamera: MutableState<Boolean>,
    exercise: ExerciseDefinition,
    completion: TrainingCompletion?,
    owner: LifecycleOwner,
    exerciseId: String,
    fullScreen: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // Eligibility is checked before anything else, so a lost eligibility stops the request before
    // foreground, consent or permission are looked at.
    if (!checkEligibility(
            sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving, retainedRun, consent, run,
            vibrator, captureRequested, camera, frame, voice, pendingPermission, agreed, postureReady, live,
            finished, message, latestUnfinished, latestCompletion, latestSaved,
        )
    ) return
    // Read straight from the lifecycle rather than relying only on the observer, so a tap that
    // arrives before ON_START is judged correctly.
    foreground.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    // A finished run, or one whose result still waits in the dialog, is not started again.
    if (!foreground.value || !agreed.value || finished.value || completion != null) return
    // No token from the consent means the request cannot go on, and nothing changes.
    val token = consent.requestToken() ?: return
    // Guided-only content never needs the camera permission.
    if (!guidedOnly && !hasCameraPermission(context)) {
        // The token is stored so the later answer can prove it belongs to this request.
        pendingPermission.value = token
        // Without a launcher there is no way to ask, so the denial message is shown at once.
        if (permission != null) permission.launch(Manifest.permission.CAMERA) else message.value = CAMERA_DENIED
        return
    }
    // Without a camera there is no preview to enlarge.
    if (guidedOnly) fullScreen.value = false
    // Only reached with a token, eligibility and, for camera sessions, the permission.
    beginTraining(
        guidedOnly, retainedRun, run, captureRequested, guidanceWithoutCamera, message, latestUnfinished,
        exercise, exerciseId, revision,
    )
}

/**
 * The answer to the camera permission request. It only continues the request it belongs to: the
 * pending token must still be allowed by the consent.
 */
internal fun receiveCameraPermission(
    consent: TrainingConsent,
    guidedOnly: Boolean,
    sessionKey: String,
    disposed: MutableState<Boolean>,
    invalidated: MutableState<Boolean>,
    latestCanContinue: State<() -> Boolean>,
    saveJob: MutableState<Job?>,
    saving: MutableState<Boolean>,
    retainedRun: TrainingRunHolder?,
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
    foreground: MutableState<Boolean>,
    guidanceWithoutCamera: MutableState<Boolean>,
    exercise: ExerciseDefinition,
    completion: TrainingCompletion?,
    exerciseId: String,
    revision: MutableIntState,
    granted: Boolean,
) {
    // No pending token means the answer belongs to no open request and is dropped.
    val token = pendingPermission.value ?: return
    // Cleared before any other check, so a second answer for the same request finds no token.
    pendingPermission.value = null
    // A refusal only shows the message. The run and flags are left as they were.
    if (!granted) {
        message.value = CAMERA_DENIED
        return
    }
    // A token the consent no longer allows means the request was superseded, and the grant is
    // ignored silently.
    if (!consent.allows(token)) return
    if (!checkEligibility(
            sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving, retainedRun, consent, run,
            vibrator, captureRequested, camera, frame, voice, pendingPermission, agreed, postureReady, live,
            finished, message, latestUnfinished, latestCompletion, latestSaved,
        )
    ) return
    // Uses the stored foreground flag and the completion captured at composition, because this
    // path has no lifecycle owner to read.
    if (!foreground.value || finished.value || completion != null) return
    beginTraining(
        guidedOnly, retainedRun, run, captureRequested, guidanceWithoutCamera, message, latestUnfinished,
        exercise, exerciseId, revision,
    )
}

/**
 * Creates the run on first start and keeps it in the holder, or resumes the paused one, then asks
 * for the camera, or for guidance without it.
 */
private fun beginTraining(
    guidedOnly: Boolean,
    retainedRun: TrainingRunHolder?,
    run: MutableState<ExerciseTrainingRun?>,
    captureRequested: MutableState<Boolean>,
    guidanceWithoutCamera: MutableState<Boolean>,
    message: MutableState<String?>,
    latestUnfinished: State<(Boolean) -> Unit>,
    exercise: ExerciseDefinition,
    exerciseId: String,
    revision: MutableIntState,
) {
    // The first start creates the run with the current instant and stores it in the holder as well
    // as the state. Later starts reuse the paused run.
    val current = run.value ?: ExerciseTrainingRun(exerciseId, Instant.now(), exercise).also {
        retainedRun?.run = it
        run.value = it
    }
    // Resuming on the elapsed-time clock continues a paused run, or begins a new one.
    current.resume(SystemClock.elapsedRealtime())
    message.value = null
    // Setting captureRequested starts the capture effect. Setting guidanceWithoutCamera only makes
    // inProgress true, which drives the ticks.
    if (guidedOnly) guidanceWithoutCamera.value = true else captureRequested.value = true
    // Tells the caller a session is now open and unfinished. completeTrainingRun reports false
    // later.
    latestUnfinished.value(true)
    revision.intValue++
}

/**
 * Hands a finished run's completion to the dialog and the completion callback. A run that ends
 * without a completion (nothing valid was seen) only reports that no result is kept.
 */
private fun completeTrainingRun(
    current: ExerciseTrainingRun,
    result: MutableState<TrainingCompletion?>,
    finished: MutableState<Boolean>,
    message: MutableState<String?>,
    vibrator: Vibrator?,
    captureRequested: MutableState<Boolean>,
    camera: MutableState<ExerciseCapture?>,
    frame: MutableState<CaptureFrame?>,
    voice: MutableState<TrainingVoice?>,
    guidanceWithoutCamera: MutableState<Boolean>,
    latestUnfinished: State<(Boolean) -> Unit>,
    latestCompletion: State<(TrainingCompletion) -> Unit>,
) {
    // Runs once per session. A frame and a tick can both see FINISHED, and the finished flag stops
    // the second caller.
    if (current.state.phase != ExercisePhase.FINISHED || finished.value) return
    // takeCompletion can yield null when nothing valid was measured.
    val completion = current.takeCompletion(Instant.now())
    // The capture, voice and vibration are released before the flags change, so no further frame
    // can be handled after the finish.
    releaseCapture(vibrator, captureRequested, camera, frame, voice)
    guidanceWithoutCamera.value = false
    finished.value = true
    latestUnfinished.value(false)
    if (completion != null) {
        result.value = completion
        latestCompletion.value(completion)
    } else {
        message.value = "本次没有采集到有效画面，结果不会保存。"
    }
}

/**
 * One 250 ms step: advances the run's timers on the elapsed clock, lets completeTrainingRun finish
 * it if its phase is FINISHED, and always bumps revision so the screen shows the new state.
 */
private fun tickTraining(
    run: MutableState<ExerciseTrainingRun?>,
    result: MutableState<TrainingCompletion?>,
    finished: MutableState<Boolean>,
    message: MutableState<String?>,
    vibrator: Vibrator?,
    captureRequested: MutableState<Boolean>,
    camera: MutableState<ExerciseCapture?>,
    frame: MutableState<CaptureFrame?>,
    voice: MutableState<TrainingVoice?>,
    guidanceWithoutCamera: MutableState<Boolean>,
    latestUnfinished: State<(Boolean) -> Unit>,
    latestCompletion: State<(TrainingCompletion) -> Unit>,
    revision: MutableIntState,
) {
    // Without a run there is nothing to advance, and revision is left alone.
    val current = run.value ?: return
    // The elapsed-time clock is used here, as in pause, resume and frames, so all of the run's
    // times are comparable.
    current.tick(SystemClock.elapsedRealtime())
    completeTrainingRun(
        current, result, finished, message, vibrator, captureRequested, camera, frame, voice,
        guidanceWithoutCamera, latestUnfinished, latestCompletion,
    )
    // Bumped even when the phase did not change, so countdowns redraw on every tick.
    revision.intValue++
}

/**
 * One camera frame. Frames from a capture whose consent token is outdated, or arriving once the
 * session may not continue or is paused, are dropped. Frame times are kept strictly increasing so
 * two frames in the same millisecond both count.
 */
internal fun receiveTrainingFrame(
    token: Int?,
    consent: TrainingConsent,
    sessionKey: String,
    disposed: MutableState<Boolean>,
    invalidated: MutableState<Boolean>,
    latestCanContinue: State<() -> Boolean>,
    saveJob: MutableState<Job?>,
    saving: MutableState<Boolean>,
    retainedRun: TrainingRunHolder?,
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
    guidanceWithoutCamera: MutableState<Boolean>,
    result: MutableState<TrainingCompletion?>,
    lastFrameAt: MutableLongState,
    revision: MutableIntState,
    haptics: TrainingHapticThrottle,
    vibrationOn: State<Boolean>,
    exerciseId: String,
    captured: CaptureFrame,
) {
    // Every capture built by startTrainingCapture carries a token. A frame whose token the consent
    // no longer allows comes from an outdated capture and is dropped.
    if (token == null || !consent.allows(token)) return
    if (!checkEligibility(
            sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving, retainedRun, consent, run,
            vibrator, captureRequested, camera, frame, voice, pendingPermission, agreed, postureReady, live,
            finished, message, latestUnfinished, latestCompletion, latestSaved,
        )
    ) return
    // Eligibility is checked on every frame, before the run is touched.
    val current = run.value ?: return
    // Frames that arrive after a pause or finish has cleared the flag are dropped.
    if (!captureRequested.value) return
    // Example: the last frame was at 1000 and the clock still reads 1000, so this frame gets 1001
    // and the run sees two distinct times.
    val now = maxOf(SystemClock.elapsedRealtime(), lastFrameAt.longValue + 1)
    lastFrameAt.longValue = now
    frame.value = captured
    // Set from measurement landmarks only, so a frame with a picture but no body shows the
    // not-recognised hint.
    postureReady.value = captured.measurementLandmarks.isNotEmpty()
    current.update(now, captured.measurementLandmarks, captured.hands)
    // Vibrates for 120 ms only when the switch is on and the throttle allows it for this exercise,
    // state and time. A null vibrator skips it.
    if (vibrationOn.value && haptics.allow(exerciseId, current.state, now)) {
        vibrator?.vibrate(VibrationEffect.createOneShot(120L, VibrationEffect.DEFAULT_AMPLITUDE))
    }
    // The update may have finished the run, so completion is checked right after each frame.
    completeTrainingRun(
        current, result, finished, message, vibrator, captureRequested, camera, frame, voice,
        guidanceWithoutCamera, latestUnfinished, latestCompletion,
    )
    // The frame, posture and run all changed, so revision forces the preview and texts to update.
    revision.intValue++
}

/** A capture failure pauses the session; starting again asks for a new capture. */
internal fun receiveCaptureError(
    run: MutableState<ExerciseTrainingRun?>,
    vibrator: Vibrator?,
    captureRequested: MutableState<Boolean>,
    camera: MutableState<ExerciseCapture?>,
    frame: MutableState<CaptureFrame?>,
    voice: MutableState<TrainingVoice?>,
    revision: MutableIntState,
    message: MutableState<String?>,
    error: CaptureError,
) {
    // Pausing first releases the failed capture and clears the request flag. Starting again then
    // builds a new capture.
    pauseTraining(run, vibrator, captureRequested, camera, frame, voice, revision)
    // The when covers each CaptureError value as an expression, so a new value must be given its
    // own message before this compiles.
    message.value = when (error) {
        CaptureError.NO_CAMERA -> "未找到可用的相机，无法采集动作。"
        CaptureError.UNAVAILABLE -> "相机暂时不可用，请稍后点击继续。"
    }
}

/**
 * The camera effect: while capture is requested (never for guided-only content) the factory builds
 * a capture bound to the consent token of this moment, feeding receiveTrainingFrame and
 * receiveCaptureError.
 */
internal fun startTrainingCapture(
    guidedOnly: Boolean,
    consent: TrainingConsent,
    factory: ExerciseCaptureFactory,
    context: Context,
    owner: LifecycleOwner,
    sessionKey: String,
    disposed: MutableState<Boolean>,
    invalidated: MutableState<Boolean>,
    latestCanContinue: State<() -> Boolean>,
    saveJob: MutableState<Job?>,
    saving: MutableState<Boolean>,
    retainedRun: TrainingRunHolder?,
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
    guidanceWithoutCamera: MutableState<Boolean>,
    result: MutableState<TrainingCompletion?>,
    lastFrameAt: MutableLongState,
    revision: MutableIntState,
    haptics: TrainingHapticThrottle,
    vibrationOn: State<Boolean>,
    exerciseId: String,
    handTracking: Boolean,
): DisposableEffectResult {
    // Guided-only content, or a flag that is off, yields a disposable that does nothing.
    if (guidedOnly || !captureRequested.value) return NoOpCaptureDisposable()
    // A capture is only built when the consent issues a token, and the token is fixed into its
    // frame receiver.
    val token = consent.requestToken() ?: return NoOpCaptureDisposable()
    // The frame receiver carries every state holder receiveTrainingFrame needs. The error receiver
    // carries the smaller set that pausing and the message need.
    val capture = factory.create(
        context,
        owner,
        TrainingFrameReceiver(
            token, consent, sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving, retainedRun,
            run, vibrator, captureRequested, camera, frame, voice, pendingPermission, agreed, postureReady, live,
            finished, message, latestUnfinished, latestCompletion, latestSaved, guidanceWithoutCamera, result,
            lastFrameAt, revision, haptics, vibrationOn, exerciseId,
        ),
        CaptureErrorReceiver(
            run, vibrator, captureRequested, camera, frame, voice, revision, message,
        ),
    )
    // Hand tracking has to be chosen before the capture starts.
    capture.setHandTracking(handTracking)
    // The live choice at this moment is passed to the new capture.
    capture.setLiveRequested(live.value)
    // The capture is published before it starts, so releaseCapture can close it even if it fails
    // right away.
    camera.value = capture
    capture.start()
    // The disposable receives both the capture and its holder.
    return CaptureDisposable(capture, camera)
}

/**
 * The run lifecycle effect: follows the owner's visibility into foreground, pauses a running session
 * when the owner stops, and hands teardown to TrainingRunDisposable.
 */
internal fun observeTrainingLifecycle(
    owner: LifecycleOwner,
    context: Context,
    foreground: MutableState<Boolean>,
    disposed: MutableState<Boolean>,
    run: MutableState<ExerciseTrainingRun?>,
    vibrator: Vibrator?,
    captureRequested: MutableState<Boolean>,
    camera: MutableState<ExerciseCapture?>,
    frame: MutableState<CaptureFrame?>,
    voice: MutableState<TrainingVoice?>,
    revision: MutableIntState,
    retainedRun: TrainingRunHolder?,
    consent: TrainingConsent,
    guidanceWithoutCamera: MutableState<Boolean>,
): DisposableEffectResult {
    // Reset at effect start, so a session whose effect starts again counts as not disposed.
    disposed.value = false
    // Only start and stop matter here. Other lifecycle events change nothing.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> foreground.value = true
            Lifecycle.Event.ON_STOP -> {
                foreground.value = false
                // Only a session that is actively capturing or guiding is paused. An already
                // paused or not yet started session is left alone.
                if (run.value != null && (captureRequested.value || guidanceWithoutCamera.value)) {
                    pauseTraining(run, vibrator, captureRequested, camera, frame, voice, revision)
                }
            }
            else -> Unit
        }
    }
    // A newly added observer receives the events up to the owner's current state, so an owner that
    // is already started sets foreground true at once.
    owner.lifecycle.addObserver(observer)
    // The activity is passed along with the owner, observer, holder, consent and the capture
    // holders for teardown.
    return TrainingRunDisposable(
        consent, trainingActivity(context), retainedRun, owner, observer, disposed, run, vibrator,
        captureRequested, camera, frame, voice,
    )
}

/**
 * The voice effect: while active, one TrainingVoice speaks the session's cues, fetching audio
 * through loadPayload when the device voice fails.
 */
internal fun startTrainingVoice(
    active: Boolean,
    context: Context,
    loadPayload: (suspend (String) -> ByteArray)?,
    voiceStatus: MutableState<String?>,
    voice: MutableState<TrainingVoice?>,
): DisposableEffectResult {
    // No voice is created while inactive, and the disposable does nothing.
    if (!active) return NoOpVoiceDisposable()
    // Status texts from the voice go into voiceStatus, which the header shows when nothing has
    // priority over them.
    val instance = TrainingVoice(context, onStatus = { voiceStatus.value = it }, cloud = loadPayload)
    // Published so the speak effect can use it. The returned disposable receives both the voice
    // and its holder.
    voice.value = instance
    return VoiceDisposable(instance, voice)
}

/**
 * Saves the completion through its submission, which ignores repeats once saved, rechecking
 * eligibility right before the callback. The saved flag and callback report the outcome.
 */
private suspend fun saveTrainingResult(
    submission: TrainingResultSubmission,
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
    saved: MutableState<Boolean>,
) {
    // The finally clears saving even when the save throws or the coroutine is cancelled. The lines
    // after it then do not run, so saved and the callback keep their old values.
    try {
        // The submission decides whether the completion is really passed on, and saveCompletion
        // does the eligibility recheck and the measured callback.
        submission.save {
            saveCompletion(
                it, sessionKey, disposed, invalidated, latestCanContinue, saveJob, saving, retainedRun, consent,
                run, vibrator, captureRequested, camera, frame, voice, pendingPermission, agreed, postureReady,
                live, finished, message, latestUnfinished, latestCompletion, latestSaved, latestMeasured,
            )
        }
    } finally {
        saving.value = false
    }
    // Derived from the submission's own state rather than from the call returning, so a save the
    // submission did not mark as saved counts as failed.
    saved.value = submission.state == TrainingSaveState.SAVED
    latestSaved.value(saved.value)
    // The retry message is shown only on failure, and save can be pressed again because the job
    // has ended.
    if (!saved.value) message.value = "保存未完成，请稍后重试。"
}
