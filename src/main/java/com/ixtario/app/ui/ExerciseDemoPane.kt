/*
 * Shows an exercise's demonstration video with a corner button that toggles an immersive demo
 * mode, and connects the end of the video to the shared training session. The caller supplies
 * every MutableState holder. Content reads these holders on each recomposition to decide whether
 * the video is enabled, playing, mirrored and overlaid. When playback completes, the same holders
 * are handed to trainingVideoCompleted. The button toggles demoFullScreen. Entering that mode
 * pauses any existing run, and leaving it also turns off fullScreen.
 */
package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.ExercisePhase
import com.ixtario.app.training.ExerciseSessionState
import com.ixtario.app.vision.CaptureFrame
import kotlinx.coroutines.Job

/**
 * The pane holds no state of its own; every flag it changes lives in holders the caller keeps, so
 * those changes are seen outside the pane. The latest* parameters wrap callbacks in State, so
 * whoever reads them gets the callback current at that moment.
 */
internal class ExerciseDemoPane(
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
    private val sessionState: ExerciseSessionState?,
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
) {
    @Composable
    fun Content(modifier: Modifier) {
        Box(modifier = modifier.testTag("exercise-demo-pane"), contentAlignment = Alignment.TopStart) {
            // A non-null demoUrls replaces the exercise's own videos, even when the list is empty.
            val videoUrls = demoUrls ?: exercise.videos
            // Any one of these four flags turning off disables the video on the next
            // recomposition.
            val videoEnabled = agreed.value && foreground.value && !finished.value && !invalidated.value
            // The fallback image comes from the browse entry whose id matches exerciseId; with no
            // match it is null.
            val demoImage = browseExercises.firstOrNull { it.id == exerciseId }?.image
            // The completion lambda is rebuilt only when one of the listed keys changes, so
            // ExerciseVideo does not receive a new callback on every recomposition.
            val completeVideo: () -> Unit = remember(
                sessionKey, latestCanContinue, retainedRun, vibrator, consent,
                latestUnfinished, latestCompletion, latestSaved,
            ) {
                {
                    trainingVideoCompleted(
                        sessionKey = sessionKey,
                        disposed = disposed,
                        invalidated = invalidated,
                        latestCanContinue = latestCanContinue,
                        saveJob = saveJob,
                        saving = saving,
                        retainedRun = retainedRun,
                        consent = consent,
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
                    )
                }
            }
            // Playback needs consent plus either the immersive demo or a capture request. For
            // example, agreed=true with both of the others false gives a paused video. The overlay
            // is null in demo mode; otherwise it is shown only while capture is requested and the
            // phase is PREPARING or ACTIVE, and a null sessionState yields false. Mirroring
            // applies only in the plain full-screen view.
            ExerciseVideo(
                owner = owner,
                videoUrls = videoUrls,
                enabled = videoEnabled,
                modifier = Modifier.fillMaxSize(),
                fallbackResId = demoImage,
                onCompleted = completeVideo,
                playing = agreed.value && (demoFullScreen.value || captureRequested.value),
                demoMode = true,
                showOverlayMessage = if (demoFullScreen.value) null else captureRequested.value && sessionState?.phase in
                    setOf(ExercisePhase.PREPARING, ExercisePhase.ACTIVE),
                mirrored = fullScreen.value && !demoFullScreen.value,
                immersive = demoFullScreen.value,
            )
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                color = Color.Black.copy(alpha = 0.65f),
            ) {
                // Unlike videoEnabled, the button ignores foreground, so it stays usable while the
                // pane is not in the foreground.
                val demoControlEnabled = agreed.value && !finished.value && !invalidated.value
                // Both checks read demoFullScreen before it flips. So the pause runs only on entry
                // and only when a run exists, and fullScreen is cleared only on exit.
                IconButton(
                    onClick = {
                        // Entering the full-screen demo pauses a running session.
                        if (!demoFullScreen.value && run.value != null) pauseTraining(
                            run, vibrator, captureRequested, camera, frame, voice, revision,
                        )
                        if (demoFullScreen.value) fullScreen.value = false
                        demoFullScreen.value = !demoFullScreen.value
                    },
                    modifier = Modifier.testTag("exercise-demo-fullscreen"),
                    enabled = demoControlEnabled,
                ) {
                    // The icon receives the holder itself, so it reflects the mode after each
                    // toggle.
                    ExerciseTrainingDemoFullScreenIcon(demoFullScreen)
                }
            }
        }
    }
}
