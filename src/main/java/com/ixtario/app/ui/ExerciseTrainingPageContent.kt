/*
 * Lays out an exercise training screen from three composable panes: a demo pane, a camera capture
 * preview and an information panel. Every piece of shared state comes from the caller and is
 * forwarded unchanged to ExerciseDemoPane, CapturePreviewContent and InformationContent, so those
 * panes read and write the same holders. On each composition, invoke checks the two full-screen
 * flags, orientation and available width to pick one pane alone, a side-by-side row or a vertical
 * stack. When neither full-screen flag is set and the viewport is not short, it adds live angle
 * and repetition text and a height-capped information panel below.
 */
package com.ixtario.app.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Vibrator
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.ExerciseSessionState
import com.ixtario.app.training.trainingCountText
import com.ixtario.app.vision.CaptureFrame
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

/**
 * Keeps no state of its own; it holds references to caller-owned holders and only reads the two
 * full-screen flags, so any change to what a pane does has to be made in that pane.
 */
internal class ExerciseTrainingPageContent(
    private val owner: LifecycleOwner,
    private val demoUrls: List<String>?,
    private val exercise: ExerciseDefinition,
    private val sessionKey: String,
    private val latestCanContinue: State<() -> Boolean>,
    private val retainedRun: TrainingRunHolder,
    private val vibrator: Vibrator?,
    private val consent: TrainingConsent,
    private val latestUnfinished: State<(Boolean) -> Unit>,
    private val latestCompletion: State<(TrainingCompletion) -> Unit>,
    private val latestSaved: State<(Boolean) -> Unit>,
    private val state: ExerciseSessionState?,
    private val agreed: MutableState<Boolean>,
    private val foreground: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val invalidated: MutableState<Boolean>,
    private val exerciseId: String,
    private val disposed: MutableState<Boolean>,
    private val saveJob: MutableState<Job?>,
    private val saving: MutableState<Boolean>,
    private val run: MutableState<ExerciseTrainingRun?>,
    private val captureRequested: MutableState<Boolean>,
    private val camera: MutableState<ExerciseCapture?>,
    private val frame: MutableState<CaptureFrame?>,
    private val voice: MutableState<TrainingVoice?>,
    private val pendingPermission: MutableState<Int?>,
    private val postureReady: MutableState<Boolean>,
    private val live: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val demoFullScreen: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val guidedOnly: Boolean,
    private val feedback: State<String>,
    private val paused: Boolean,
    private val context: Context,
    private val feedbackOptions: MutableState<Boolean>,
    private val informationScroll: ScrollState,
    private val inProgress: Boolean,
    private val shortViewport: Boolean,
) {

    // Must be called from BoxWithConstraints content, because scope.maxWidth decides between split
    // and stacked layouts; the layout is recomputed whenever that width or a read state value
    // changes.
    @Composable
    fun invoke(scope: BoxWithConstraintsScope) {
                val configuration = LocalConfiguration.current
                // Orientation is also passed to the capture preview and sets the information
                // panel's height cap further down.
                val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                // Portrait screens narrower than 600dp stack demo and camera; otherwise they sit side by side.
                val isNarrow = !isLandscape && scope.maxWidth < 600.dp
                // Worked cases: a landscape screen 400dp wide is wide, so the panes sit side by
                // side; a portrait screen 480dp wide is narrow, so they stack; a portrait screen
                // 700dp wide is wide.
                val isWide = !isNarrow
                // Wrapped as a lambda so each layout branch can give its own modifier, and so the
                // same builder can be handed to the capture preview as demoLayout.
                val demoLayout: @Composable (Modifier) -> Unit = { layoutModifier ->
                    ExerciseDemoPane(
                        owner = owner,
                        demoUrls = demoUrls,
                        exercise = exercise,
                        sessionKey = sessionKey,
                        latestCanContinue = latestCanContinue,
                        retainedRun = retainedRun,
                        vibrator = vibrator,
                        consent = consent,
                        latestUnfinished = latestUnfinished,
                        latestCompletion = latestCompletion,
                        latestSaved = latestSaved,
                        sessionState = state,
                        agreed = agreed,
                        foreground = foreground,
                        finished = finished,
                        invalidated = invalidated,
                        exerciseId = exerciseId,
                        disposed = disposed,
                        saveJob = saveJob,
                        saving = saving,
                        run = run,
                        captureRequested = captureRequested,
                        camera = camera,
                        frame = frame,
                        voice = voice,
                        pendingPermission = pendingPermission,
                        postureReady = postureReady,
                        live = live,
                        message = message,
                        demoFullScreen = demoFullScreen,
                        fullScreen = fullScreen,
                        revision = revision
                    ).Content(layoutModifier)
                }
                // Receives demoLayout as well as the shared holders, so the preview can place the
                // demo pane itself; isLandscape is captured from this composition.
                val capturePreview: @Composable (Modifier) -> Unit = { layoutModifier ->
                    CapturePreviewContent(
                        modifier = layoutModifier,
                        state = state,
                        guidedOnly = guidedOnly,
                        frame = frame,
                        live = live,
                        captureRequested = captureRequested,
                        feedback = feedback,
                        isLandscape = isLandscape,
                        fullScreen = fullScreen,
                        demoLayout = demoLayout,
                        paused = paused,
                        exerciseId = exerciseId,
                        exercise = exercise,
                        owner = owner,
                        context = context,
                        message = message,
                        camera = camera,
                        feedbackOptions = feedbackOptions
                    )
                }
                // Built here but only used when neither full-screen flag is set and the viewport
                // is not short.
                val info: @Composable (Modifier) -> Unit = { layoutModifier ->
                    InformationContent(
                        modifier = layoutModifier,
                        informationScroll = informationScroll,
                        state = state,
                        guidedOnly = guidedOnly,
                        exercise = exercise,
                        inProgress = inProgress,
                        run = run,
                        finished = finished,
                        message = message
                    )
                }

                // Only the split or full-screen area below uses weight(1f), so the status text and
                // information panel keep their natural heights and that area fills whatever height
                // is left.
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Branch order sets priority: if demoFullScreen and fullScreen are both true,
                    // only the demo pane is shown.
                    when {
                        demoFullScreen.value -> demoLayout(
                            Modifier.fillMaxWidth().weight(1f)
                        )
                        fullScreen.value -> capturePreview(
                            Modifier.fillMaxWidth().weight(1f)
                        )
                        // Both panes get weight(1f), so each takes half of the row's width after
                        // the 12dp gap and fills the row's height.
                        isWide -> Row(
                            Modifier.fillMaxWidth().weight(1f).testTag("exercise-split"),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            demoLayout(Modifier.weight(1f).fillMaxHeight())
                            capturePreview(Modifier.weight(1f).fillMaxHeight())
                        }
                        else -> Column(
                            Modifier.fillMaxWidth().weight(1f).testTag("exercise-split"),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // In the stacked layout each pane gets weight(1f), splitting the
                            // column height evenly after the 8dp gap.
                            demoLayout(Modifier.fillMaxWidth().weight(1f))
                            capturePreview(Modifier.fillMaxWidth().weight(1f))
                        }
                    }
                    // The status block is hidden whenever either pane is full screen or the
                    // viewport is short.
                    if (!fullScreen.value && !demoFullScreen.value && !shortViewport) {
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Paused takes precedence over everything else, then the wrist
                            // exercise gets fixed text. Otherwise the angles are joined with three
                            // spaces, each rounded to the nearest whole degree, so a label with
                            // 87.6 becomes "88°" after it. A null state or an empty angle list
                            // falls back to the waiting text.
                            val liveStatus = if (paused) {
                                "已暂停 · 角度采集已停止"
                            } else when (exerciseId) {
                                "wrist" -> "腕旋转：方向跟练，暂不提供旋转角度"
                                else -> state?.angles?.takeIf { it.isNotEmpty() }
                                    ?.joinToString("   ") { angle ->
                                        "${angle.label} ${angle.degrees.roundToInt()}°"
                                    } ?: "关节角度：等待有效画面"
                            }
                            // The test tag lets UI tests find this text node.
                            Text(
                                text = liveStatus,
                                modifier = Modifier.testTag("exercise-angles"),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The hold countdown is used only when state exists and has a hold
                            // value; toInt drops any fractional part, so 2.9 seconds shows as 2.
                            // Otherwise guided-only mode shows a fixed hint, and the rest show the
                            // count text with reps defaulting to 0 when state is null.
                            val repetitionStatus = state?.holdRemainingSeconds?.let { remaining ->
                                "本组还需保持 ${remaining.toInt()} 秒 · ${
                                    trainingCountText(exerciseId, state.reps)
                                }"
                            } ?: if (guidedOnly) "按提示跟练"
                            else trainingCountText(exerciseId, state?.reps ?: 0)
                            // Tagged separately from the angle text so tests can check the
                            // repetition line alone.
                            Text(
                                text = repetitionStatus,
                                modifier = Modifier.testTag("exercise-repetitions"),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // Uses the same visibility rule as the status block. The panel height is
                    // capped at 80dp in landscape and 96dp in portrait, and its content scrolls
                    // inside that cap with the caller's informationScroll.
                    if (!fullScreen.value && !demoFullScreen.value && !shortViewport) {
                        info(
                            Modifier.fillMaxWidth().heightIn(
                                max = if (isLandscape) 80.dp else 96.dp
                            ),
                        )
                    }
                }
    }
}
