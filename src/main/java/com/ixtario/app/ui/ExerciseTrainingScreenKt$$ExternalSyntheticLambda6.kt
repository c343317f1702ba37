package com.ixtario.app.ui

import androidx.compose.runtime.Composer
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.training.ExerciseDefinition

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda6`(@JvmField val `f$0`: LifecycleOwner?, @JvmField val `f$1`: String?, @JvmField val `f$2`: Function0<*>?, @JvmField val `f$3`: Function2<*, *, *>?, @JvmField val `f$4`: Boolean, @JvmField val `f$5`: Function1<*, *>?, @JvmField val `f$6`: TrainingCompletion?, @JvmField val `f$7`: Function1<*, *>?, @JvmField val `f$8`: Boolean, @JvmField val `f$9`: Function1<*, *>?, @JvmField val `f$10`: ExerciseCaptureFactory?, @JvmField val `f$11`: Function1<*, *>?, @JvmField val `f$12`: Boolean, @JvmField val `f$13`: List<*>?, @JvmField val `f$14`: String?, @JvmField val `f$15`: Function0<*>?, @JvmField val `f$16`: Function2<*, *, *>?, @JvmField val `f$17`: TrainingRunHolder?, @JvmField val `f$18`: ExerciseDefinition?, @JvmField val `f$19`: Int, @JvmField val `f$20`: Int, @JvmField val `f$21`: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Takes the two arguments of a composable lambda, a Composer and an Int, each cast to a
     * nullable type. Arguments of the wrong type throw ClassCastException.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Lambda8 captures the same twenty-two fields in the same order but calls a different
        // function, so the two classes are not interchangeable.
        return ExerciseTrainingScreenKt.`$r8$lambda$VFHkvMOUHiUcQIYvIoivyc0H_F8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, obj as Composer?, obj2 as Int?)
    }
}
