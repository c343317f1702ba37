/*
 * Renders the exercise camera area: a pose overlay drawn from the latest capture frame, a feedback
 * banner, a demo slot with an optional phase badge, and a bottom bar with a countdown, a live
 * toggle, a full-screen toggle and a settings button. All shared UI state arrives as State or
 * MutableState holders owned by the caller. The composable reads them through delegates and writes
 * frame, live, fullScreen, message and showFeedbackOptions back directly, so the caller sees
 * changes without callbacks. Session progress comes from a nullable ExerciseSessionState; when it
 * is null, the countdown falls back to a whole-minute session estimate. Switching live on first
 * adds the secure window flag, and only on success does it store the new value, notify the camera
 * and clear the stale frame.
 */
package com.ixtario.app.ui

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.ExercisePhase
import com.ixtario.app.training.ExerciseSessionState
import com.ixtario.app.training.trainingCountText
import com.ixtario.app.vision.CaptureFrame
import kotlin.math.roundToInt

/**
 * Stateless in its own right: every value it changes lives in a holder passed in by the caller.
 * The guidedOnly flag removes the framing hint, the live toggle and the rep count.
 */
@Composable
internal fun CapturePreview(
    modifier: Modifier,
    state: ExerciseSessionState?,
    guidedOnly: Boolean,
    frameState: MutableState<CaptureFrame?>,
    liveState: MutableState<Boolean>,
    captureRequestedState: MutableState<Boolean>,
    feedbackState: State<String>,
    wide: Boolean,
    fullScreenState: MutableState<Boolean>,
    demo: @Composable (Modifier) -> Unit,
    paused: Boolean,
    exerciseId: String,
    exercise: ExerciseDefinition,
    owner: LifecycleOwner,
    context: Context,
    messageState: MutableState<String?>,
    cameraState: MutableState<ExerciseCapture?>,
    feedbackOptionsState: MutableState<Boolean>,
) {
    // Delegated vars write straight into the caller's holders, so an assignment such as live =
    // enabled is a shared update. The vals are holders this composable only reads.
    var frame by frameState
    var live by liveState
    val captureRequested by captureRequestedState
    val feedback by feedbackState
    var fullScreen by fullScreenState
    var message by messageState
    val camera by cameraState
    var showFeedbackOptions by feedbackOptionsState

    Column(modifier = modifier) {
                // Takes all remaining height in the outer Column. It stacks the pose overlay, the
                // framing hint and the inner Column on top of each other.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("exercise-camera"),
                ) {
                    // Phase label and seconds shown over the demo area, if any.
                    val phaseBadge = if (state != null) {
                        // Order matters here. REST, PREPARING and PAUSED are checked before the
                        // hold timer, so a hold countdown only shows in the other phases. For
                        // example, ACTIVE with holdRemainingSeconds 5 gives the hold label paired
                        // with 5. REST with ending true picks the closing-rest label instead of
                        // the plain rest label.
                        when {
                            state.phase == ExercisePhase.REST ->
                                (if (state.ending) "收尾放松" else "放松休息") to state.remainingSeconds
                            state.phase == ExercisePhase.PREPARING -> "准备" to state.remainingSeconds
                            state.phase == ExercisePhase.PAUSED -> "已暂停" to state.remainingSeconds
                            state.holdRemainingSeconds != null -> "保持" to state.holdRemainingSeconds
                            else -> null
                        }
                    } else {
                        null
                    }
                    // Lines switch from white to the warning color only when the session flags
                    // needsCorrection. A null state counts as not needing correction.
                    PosePreview(
                        frame = frame,
                        live = live,
                        modifier = Modifier.fillMaxSize(),
                        lineColor = if (state?.needsCorrection == true) Color(0xFFEF4444) else Color.White,
                    )
                    // Shown only in tracking mode, before any frame has arrived and after capture
                    // was requested. It is also held back while a phase badge is present, so the
                    // two never overlap at the center.
                    if (!guidedOnly && frame == null && phaseBadge == null && captureRequested) {
                        Text(
                            text = "请让动作所需部位进入画面",
                            color = Color.White,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(16.dp),
                        )
                    }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                ) {
                    // The banner's test tag and background both follow the same needsCorrection
                    // check. Tests can therefore tell correcting feedback from neutral feedback by
                    // tag alone.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(if (state?.needsCorrection == true) "training-feedback-correcting" else "training-feedback-neutral"),
                        color = if (state?.needsCorrection == true) {
                            Color(0xFF8D2525).copy(alpha = .95f)
                        } else {
                            Color(0xFF17252D).copy(alpha = .90f)
                        },
                    ) {
                        Text(
                            text = feedback,
                            color = Color.White,
                            modifier = Modifier.padding(8.dp),
                        )
                    }
                    // Fills the space between the banner and the bottom bar. The demo goes to the
                    // top end on wide layouts and the bottom end otherwise, and it is not composed
                    // at all in full screen.
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    ) {
                        if (!fullScreen) {
                            demo(Modifier.align(if (wide) Alignment.TopEnd else Alignment.BottomEnd))
                        }
                        // Label and seconds are joined by one space. A badge pair holding 30
                        // renders as the label followed by " 30".
                        phaseBadge?.let { (label, seconds) ->
                            Text(
                                text = "$label $seconds",
                                color = Color.White,
                                style = MaterialTheme.typography.displaySmall,
                                modifier = Modifier.align(Alignment.Center),
                            )
                        }
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = .65f)),
                    ) {
                        // The angle and rep rows appear only in full screen, where the demo is
                        // hidden.
                        if (fullScreen) {
                            Text(
                                text = when {
                                    paused -> "已暂停 · 角度采集已停止"
                                    state?.angles.isNullOrEmpty() -> "关节角度：等待有效画面"
                                    else -> state!!.angles.joinToString("   ") {
                                        "${it.label} ${it.degrees.roundToInt()}°"
                                    }
                                },
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .testTag("exercise-angles"),
                            )
                            // Guided-only sessions show a fixed follow-along label instead of a
                            // count. Otherwise the reps default to 0 when no session state exists
                            // yet.
                            Text(
                                text = if (guidedOnly) "跟练中" else trainingCountText(exerciseId, state?.reps ?: 0),
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .testTag("exercise-repetitions"),
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With a session, the phase picks the wording around remainingSeconds,
                            // and FINISHED drops the number entirely. Without a session, the
                            // estimate uses integer division, so sessionSeconds of 150 shows 2
                            // minutes.
                            Text(
                                text = state?.let {
                                    when (it.phase) {
                                        ExercisePhase.PREPARING -> "准备 ${it.remainingSeconds} 秒"
                                        ExercisePhase.ACTIVE -> "剩余 ${it.remainingSeconds} 秒"
                                        ExercisePhase.REST -> "休息 ${it.remainingSeconds} 秒"
                                        ExercisePhase.PAUSED -> "已暂停 · 剩余 ${it.remainingSeconds} 秒"
                                        ExercisePhase.FINISHED -> "本次训练结束"
                                    }
                                } ?: "约 ${exercise.sessionSeconds / 60} 分钟",
                                color = Color.White,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                                    .testTag("exercise-countdown"),
                            )
                            // The live toggle exists only in tracking mode. Guided-only sessions
                            // never request camera frames from here.
                            if (!guidedOnly) {
                                // The same message is used for both failure paths: no activity
                                // found, and the flag could not be added.
                                val secureFailedMessage = "无法启用画面保护，继续使用剪影。"
                                // On success, or when switching off, the value is stored,
                                // forwarded to the camera if one exists, and frame is reset to
                                // null. This keeps a frame captured under the previous mode from
                                // being drawn.
                                IconToggleButton(
                                    checked = live,
                                    onCheckedChange = { enabled ->
                                        if (enabled) {
                                            // The owner is tried as an Activity first, then
                                            // trainingActivity(context). If neither yields one,
                                            // the handler posts the message and returns without
                                            // touching live.
                                            val activity = (owner as? Activity) ?: trainingActivity(context)
                                            if (activity == null) {
                                                message = secureFailedMessage
                                                return@IconToggleButton
                                            }
                                            // Live frames are only shown once the window is protected from screenshots.
                                            val secured = runCatching { activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) }.isSuccess
                                            // Any exception from addFlags becomes a failed result
                                            // instead of crashing the click handler. The early
                                            // return keeps live, the camera request and the frame
                                            // exactly as they were.
                                            if (!secured) {
                                                message = secureFailedMessage
                                                return@IconToggleButton
                                            }
                                        }
                                        live = enabled
                                        camera?.setLiveRequested(live)
                                        frame = null
                                    },
                                    modifier = Modifier.testTag("exercise-live-toggle"),
                                ) {
                                    // The icon reads liveState itself, so it redraws from the same
                                    // holder the toggle writes.
                                    ExerciseTrainingLiveIcon(liveState)
                                }
                            }
                            // Flipping the shared flag both hides the demo and reveals the angle
                            // and rep rows above this bar.
                            IconButton(onClick = { fullScreen = !fullScreen }, modifier = Modifier.testTag("exercise-fullscreen")) {
                                ExerciseTrainingFullScreenIcon(fullScreenState)
                            }
                            // Only raises the shared options flag. Whatever reacts to it is driven
                            // by the caller's holder.
                            IconButton(onClick = { showFeedbackOptions = true }) {
                                Text("⚙", color = Color.White)
                            }
                        }
                    }
                }
                }
            }
}
