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
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda17`(@JvmField val `f$0`: LifecycleOwner, @JvmField val `f$1`: Context, @JvmField val `f$2`: MutableState<Boolean>, @JvmField val `f$3`: MutableState<Boolean>, @JvmField val `f$4`: MutableState<ExerciseTrainingRun?>, @JvmField val `f$5`: Vibrator?, @JvmField val `f$6`: MutableState<Boolean>, @JvmField val `f$7`: MutableState<ExerciseCapture?>, @JvmField val `f$8`: MutableState<CaptureFrame?>, @JvmField val `f$9`: MutableState<TrainingVoice?>, @JvmField val `f$10`: MutableIntState, @JvmField val `f$11`: TrainingRunHolder?, @JvmField val `f$12`: TrainingConsent, @JvmField val `f$13`: MutableState<Boolean>) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The run lifecycle effect of the training screen, run with the DisposableEffectScope of its
     * effect.
     */
    override fun invoke(obj: DisposableEffectScope): DisposableEffectResult {
        // The fourteen captured values are fixed when this object is built, so every call passes the
        // same State holders. The values inside those holders can still change between calls.
        return observeTrainingLifecycle(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`)
    }
}
