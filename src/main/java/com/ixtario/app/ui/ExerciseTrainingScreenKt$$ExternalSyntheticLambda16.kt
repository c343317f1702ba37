package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.training.ExerciseDefinition

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda16`(@JvmField val `f$0`: TrainingConsent?, @JvmField val `f$1`: Boolean, @JvmField val `f$2`: MutableState<*>?, @JvmField val `f$3`: MutableState<*>?, @JvmField val `f$4`: MutableState<*>?, @JvmField val `f$5`: ExerciseDefinition?, @JvmField val `f$6`: TrainingCompletion?, @JvmField val `f$7`: LifecycleOwner?, @JvmField val `f$8`: String?, @JvmField val `f$9`: TrainingRunHolder?, @JvmField val `f$10`: String?, @JvmField val `f$11`: MutableState<*>?, @JvmField val `f$12`: State<*>?, @JvmField val `f$13`: MutableState<*>?, @JvmField val `f$14`: MutableState<*>?, @JvmField val `f$15`: MutableState<*>?, @JvmField val `f$16`: Vibrator?, @JvmField val `f$17`: MutableState<*>?, @JvmField val `f$18`: MutableState<*>?, @JvmField val `f$19`: MutableState<*>?, @JvmField val `f$20`: MutableState<*>?, @JvmField val `f$21`: MutableState<*>?, @JvmField val `f$22`: MutableState<*>?, @JvmField val `f$23`: MutableState<*>?, @JvmField val `f$24`: MutableState<*>?, @JvmField val `f$25`: MutableState<*>?, @JvmField val `f$26`: State<*>?, @JvmField val `f$27`: State<*>?, @JvmField val `f$28`: State<*>?, @JvmField val `f$29`: MutableState<*>?, @JvmField val `f$30`: MutableIntState?, @JvmField val `f$31`: MutableState<*>?) : Function1<Any?, Any?> {
    /**
     * Called with the Boolean this callback receives. A null argument passes through the cast, but
     * any non-Boolean value throws ClassCastException before the target runs.
     */
    override fun invoke(obj: Any?): Any? {
        // Arguments are matched by position: f$0 to f$31, then the incoming value last. Most
        // fields share the type MutableState<*>, so swapping two of them still compiles but hands
        // the target the wrong state.
        return ExerciseTrainingScreenKt.`$r8$lambda$_4MaEtEFOCBIfJd0kJpEu1I4IZ4`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, obj as Boolean?)
    }
}
