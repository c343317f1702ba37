package com.ixtario.app.ui

import android.Manifest
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.BalanceGate
import com.ixtario.app.onboarding.BalanceObservation
import com.ixtario.app.onboarding.BalancePosture
import com.ixtario.app.onboarding.ObservationStatus
import com.ixtario.app.onboarding.balanceGuidance
import com.ixtario.app.onboarding.evaluateBalance
import com.ixtario.app.vision.BalanceCaptureSession
import com.ixtario.app.vision.CaptureError
import com.ixtario.app.vision.CaptureFrame
import com.ixtario.app.vision.PosePoint
import com.ixtario.app.vision.trunkProjectionAngle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * READY needs the trunk measurable in the latest two frames; NOT_VISIBLE covers everything else.
 */
internal enum class PostureStatus { NOT_VISIBLE, READY }

/**
 * Checks, for the posture being assessed, that the trunk stays measurable across two consecutive
 * frames, so one lucky frame is not enough to start.
 */
internal class TwoFrameHealthPostureAnalyzer(val posture: BalancePosture) {
    private var previous: Double? = null

    fun analyze(points: List<PosePoint>): PostureStatus {
        val angle = trunkProjectionAngle(points)
        val ready = angle != null && previous != null
        previous = angle
        return if (ready) PostureStatus.READY else PostureStatus.NOT_VISIBLE
    }
}

/**
 * The sitting and then the standing balance test. Standing comes first only when the snapshot
 * already asks for it and no restart was requested. An interrupted result goes to onResult, which
 * keeps it without waiting; a completed one is saved through save. The capture comes from captureFactory,
 * PoseCapture unless a caller supplies another.
 */
@Composable
fun BalanceAssessmentScreen(
    owner: LifecycleOwner,
    onBack: () -> Unit,
    snapshot: BackgroundSnapshot,
    save: suspend (BalanceAssessmentResult) -> BackgroundSnapshot,
    onResult: (BalanceAssessmentResult) -> Unit,
    onRestart: () -> Unit,
    restart: Boolean,
    onDone: () -> Unit,
    captureFactory: ExerciseCaptureFactory = poseCaptureFactory,
) {
    // A new account or a restart request starts the assessment over.
    key(snapshot.userId, restart) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val assessed = remember {
            mutableStateOf(
                if (!restart && snapshot.gate == BalanceGate.STANDING_REQUIRED) BalancePosture.STANDING
                else BalancePosture.SITTING,
            )
        }
        val guidance = balanceGuidance(assessed.value)
        val phase = remember { mutableStateOf(BalancePhase.PREPARE) }
        val message = remember { mutableStateOf("") }
        val session = remember { mutableStateOf<BalanceCaptureSession?>(null) }
        val analyzer = remember { mutableStateOf<TwoFrameHealthPostureAnalyzer?>(TwoFrameHealthPostureAnalyzer(assessed.value)) }
        val status = remember { mutableStateOf<PostureStatus?>(null) }
        val countdown = remember { mutableIntStateOf(3) }
        val remaining = remember { mutableIntStateOf(guidance.durationSeconds) }
        val result = remember { mutableStateOf<BalanceAssessmentResult?>(null) }
        val saved = remember { mutableStateOf<BackgroundSnapshot?>(null) }
        val saving = remember { mutableStateOf(false) }
        val live = remember { mutableStateOf(false) }
        val camera = remember { mutableStateOf<ExerciseCapture?>(null) }
        val frame = remember { mutableStateOf<CaptureFrame?>(null) }
        val permitted = remember { mutableStateOf(cameraPermissionGranted(context)) }
        val latestSave = rememberUpdatedState(save)
        val latestResult = rememberUpdatedState(onResult)
        val latestInterrupted = rememberUpdatedState<(() -> Unit)?> { result.value?.let(latestResult.value) }

        val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permitted.value = granted
            if (!granted) message.value = "未获得相机权限，无法进行评估。"
        }
        LaunchedEffect(Unit) {
            if (!permitted.value) permission.launch(Manifest.permission.CAMERA)
        }
        DisposableEffect(owner, permitted.value) {
            if (!permitted.value) return@DisposableEffect NoOpDisposable
            val capture = captureFactory.create(
                context,
                owner,
                { captured -> observeBalanceFrame(captured, frame, phase, session, analyzer, status) },
                { error ->
                    if (phase.value == BalancePhase.COUNTDOWN || phase.value == BalancePhase.RECORDING) {
                        interrupt(phase, message, session, analyzer, latestInterrupted, status, remaining, result, saved)
                    }
                    message.value = when (error) {
                        CaptureError.NO_CAMERA -> "未找到可用的相机，无法进行评估。"
                        CaptureError.UNAVAILABLE -> "相机暂时不可用，请返回后重试。"
                    }
                },
            )
            capture.setLiveRequested(live.value)
            camera.value = capture
            capture.start()
            CameraDisposable(capture, camera, frame)
        }
        DisposableEffect(owner) {
            // Leaving the app mid-test interrupts it, as leaving the screen does.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP &&
                    (phase.value == BalancePhase.COUNTDOWN || phase.value == BalancePhase.RECORDING)
                ) interrupt(phase, message, session, analyzer, latestInterrupted, status, remaining, result, saved)
            }
            owner.lifecycle.addObserver(observer)
            BalanceAssessmentDisposable(
                owner, observer, phase, message, session, analyzer, latestInterrupted, status, remaining, result, saved,
            )
        }
        // The countdown leads into a recording of the guidance's duration, which ends by itself.
        LaunchedEffect(phase.value) {
            when (phase.value) {
                BalancePhase.COUNTDOWN -> {
                    while (countdown.intValue > 0) {
                        delay(1_000L)
                        countdown.intValue--
                    }
                    session.value = BalanceCaptureSession(assessed.value, SystemClock.elapsedRealtime())
                    remaining.intValue = guidance.durationSeconds
                    phase.value = BalancePhase.RECORDING
                }
                BalancePhase.RECORDING -> {
                    while (remaining.intValue > 0) {
                        delay(1_000L)
                        remaining.intValue--
                    }
                    finishBalance(phase, message, session, result)
                }
                else -> Unit
            }
        }

        val reset = {
            phase.value = BalancePhase.PREPARE
            message.value = ""
            session.value = null
            analyzer.value = TwoFrameHealthPostureAnalyzer(assessed.value)
            status.value = null
            countdown.intValue = 3
            remaining.intValue = balanceGuidance(assessed.value).durationSeconds
            result.value = null
            saved.value = null
        }
        val controls = BalanceAssessmentControls(
            live = live.value,
            balanceAccent = MaterialTheme.colorScheme.primary,
            phase = phase.value,
            started = camera.value != null,
            trackable = status.value == PostureStatus.READY,
            onStart = {
                if (phase.value == BalancePhase.PREPARE && status.value == PostureStatus.READY) {
                    message.value = ""
                    countdown.intValue = 3
                    phase.value = BalancePhase.COUNTDOWN
                }
            },
            countdown = countdown.intValue,
            remaining = remaining.intValue,
            onStop = { interrupt(phase, message, session, analyzer, latestInterrupted, status, remaining, result, saved) },
            result = result.value,
            savedGate = saved.value?.gate,
            saving = saving.value,
            onSave = { confirmed ->
                val evaluated = result.value
                if (evaluated != null && !saving.value) {
                    saving.value = true
                    scope.launch { saveBalanceAssessment(evaluated, confirmed, latestSave, saved, message, saving) }
                }
            },
            onNext = {
                assessed.value = BalancePosture.STANDING
                reset()
            },
            onFinished = onDone,
            onRetry = {
                reset()
                onRestart()
            },
            posture = assessed.value,
            guidance = guidance,
            message = message.value.takeIf { it.isNotEmpty() },
            onLive = { enabled ->
                // Live pictures are only shown once the window is protected from screenshots.
                val activity = trainingActivity(context)
                val secured = !enabled || activity != null && runCatching {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }.isSuccess
                if (secured) {
                    live.value = enabled
                    camera.value?.setLiveRequested(enabled)
                    frame.value = null
                } else {
                    message.value = "无法启用画面保护，继续使用剪影。"
                }
            },
        )

        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MotionBackButton(onBack)
                Text(guidance.title, style = MaterialTheme.typography.titleLarge)
            }
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val preview: @Composable (Modifier) -> Unit = { modifier ->
                    Box(modifier.testTag("balance-camera")) {
                        PosePreview(frame.value, live.value, Modifier.fillMaxSize(), Color.White)
                        if (phase.value == BalancePhase.RECORDING) {
                            Text(
                                guidance.during,
                                color = Color.White,
                                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                            )
                        }
                    }
                }
                // Wider than tall puts the preview beside the controls, otherwise above them.
                if (maxWidth > maxHeight) {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        preview(Modifier.weight(1f).fillMaxHeight())
                        controls(Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        preview(Modifier.fillMaxWidth().weight(1f))
                        controls(Modifier.fillMaxWidth().weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * One frame of the balance capture: it is shown, its posture checked, and while recording its
 * landmarks feed the session on the elapsed-time clock.
 */
internal fun observeBalanceFrame(
    captured: CaptureFrame,
    frame: MutableState<CaptureFrame?>,
    phase: MutableState<BalancePhase>,
    session: MutableState<BalanceCaptureSession?>,
    analyzer: MutableState<TwoFrameHealthPostureAnalyzer?>,
    status: MutableState<PostureStatus?>,
) {
    frame.value = captured
    analyzer.value?.let { status.value = it.analyze(captured.measurementLandmarks) }
    if (phase.value == BalancePhase.RECORDING) {
        session.value?.observe(SystemClock.elapsedRealtime(), captured.measurementLandmarks)
    }
}

/**
 * Ends a recording that ran its full time: the observation is evaluated, stamped with the capture
 * time that saving requires, and shown; it is saved only through the controls.
 */
private fun finishBalance(
    phase: MutableState<BalancePhase>,
    message: MutableState<String>,
    session: MutableState<BalanceCaptureSession?>,
    result: MutableState<BalanceAssessmentResult?>,
) {
    val current = session.value ?: return
    val evaluated = evaluateBalance(
        current.finish(SystemClock.elapsedRealtime()).copy(capturedAtEpochMs = System.currentTimeMillis()),
    )
    session.value = null
    result.value = evaluated
    message.value = ""
    phase.value = BalancePhase.RESULT
}

/**
 * Stops a test that is counting down or recording. What was recorded becomes an interrupted
 * result, shown and reported through latestInterrupted; the analyzer is dropped until the next
 * start.
 */
internal fun interrupt(
    phase: MutableState<BalancePhase>,
    message: MutableState<String>,
    session: MutableState<BalanceCaptureSession?>,
    analyzer: MutableState<TwoFrameHealthPostureAnalyzer?>,
    latestInterrupted: State<(() -> Unit)?>,
    status: MutableState<PostureStatus?>,
    remaining: MutableIntState,
    result: MutableState<BalanceAssessmentResult?>,
    saved: MutableState<BackgroundSnapshot?>,
) {
    val assessed = analyzer.value?.posture ?: return
    // A countdown has no session yet, so nothing was recorded.
    val observation = session.value?.finish(SystemClock.elapsedRealtime())
        ?: BalanceObservation(assessed, ObservationStatus.INCOMPLETE, 0L, 0.0)
    result.value = evaluateBalance(
        observation.copy(interrupted = true, capturedAtEpochMs = System.currentTimeMillis()),
    )
    session.value = null
    analyzer.value = null
    status.value = null
    remaining.intValue = 0
    saved.value = null
    message.value = "评估已中断，本次不作判断。准备好后可重新评估。"
    phase.value = BalancePhase.RESULT
    latestInterrupted.value?.invoke()
}
