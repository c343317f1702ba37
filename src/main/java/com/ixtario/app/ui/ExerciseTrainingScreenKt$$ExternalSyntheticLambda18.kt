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
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda18`(@JvmField val `f$0`: Boolean, @JvmField val `f$1`: TrainingConsent, @JvmField val `f$2`: ExerciseCaptureFactory, @JvmField val `f$3`: Context, @JvmField val `f$4`: LifecycleOwner, @JvmField val `f$5`: String, @JvmField val `f$6`: MutableState<Boolean>, @JvmField val `f$7`: MutableState<Boolean>, @JvmField val `f$8`: State<() -> Boolean>, @JvmField val `f$9`: MutableState<Job?>, @JvmField val `f$10`: MutableState<Boolean>, @JvmField val `f$11`: TrainingRunHolder?, @JvmField val `f$12`: MutableState<ExerciseTrainingRun?>, @JvmField val `f$13`: Vibrator?, @JvmField val `f$14`: MutableState<Boolean>, @JvmField val `f$15`: MutableState<ExerciseCapture?>, @JvmField val `f$16`: MutableState<CaptureFrame?>, @JvmField val `f$17`: MutableState<TrainingVoice?>, @JvmField val `f$18`: MutableState<Int?>, @JvmField val `f$19`: MutableState<Boolean>, @JvmField val `f$20`: MutableState<Boolean>, @JvmField val `f$21`: MutableState<Boolean>, @JvmField val `f$22`: MutableState<Boolean>, @JvmField val `f$23`: MutableState<String?>, @JvmField val `f$24`: State<(Boolean) -> Unit>, @JvmField val `f$25`: State<(TrainingCompletion) -> Unit>, @JvmField val `f$26`: State<(Boolean) -> Unit>, @JvmField val `f$27`: MutableState<Boolean>, @JvmField val `f$28`: MutableState<TrainingCompletion?>, @JvmField val `f$29`: MutableLongState, @JvmField val `f$30`: MutableIntState, @JvmField val `f$31`: TrainingHapticThrottle, @JvmField val `f$32`: State<Boolean>, @JvmField val `f$33`: String, @JvmField val `f$34`: Boolean) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The camera effect of the training screen, run with the DisposableEffectScope of its effect.
     */
    override fun invoke(obj: DisposableEffectScope): DisposableEffectResult {
        // The two Boolean fields, f$0 first and f$34 last, must keep their positions. They share a
        // type, so exchanging them compiles silently, and the same holds for the many
        // MutableState<Boolean> fields.
        return startTrainingCapture(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, this.`f$32`, this.`f$33`, this.`f$34`)
    }
}
