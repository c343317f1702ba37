package com.ixtario.app.ui

import android.content.Context
import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.vision.CaptureFrame

/**
 * Holds what the training screen captured for its run lifecycle effect and hands it to
 * observeTrainingLifecycle.
 */
class TrainingLifecycleEffect(
    private val owner: LifecycleOwner,
    private val context: Context,
    private val foreground: MutableState<Boolean>,
    private val disposed: MutableState<Boolean>,
    private val run: MutableState<ExerciseTrainingRun?>,
    private val vibrator: Vibrator?,
    private val captureRequested: MutableState<Boolean>,
    private val camera: MutableState<ExerciseCapture?>,
    private val frame: MutableState<CaptureFrame?>,
    private val voice: MutableState<TrainingVoice?>,
    private val revision: MutableIntState,
    private val retainedRun: TrainingRunHolder?,
    private val consent: TrainingConsent,
    private val guidanceWithoutCamera: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The run lifecycle effect of the training screen, run with the DisposableEffectScope of its
     * effect.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The fourteen captured values are fixed when this object is built, so every call passes
        // the same State holders. The values inside those holders can still change between calls.
        return observeTrainingLifecycle(
            owner, context, foreground, disposed, run, vibrator, captureRequested, camera, frame,
            voice, revision, retainedRun, consent, guidanceWithoutCamera,
        )
    }
}
