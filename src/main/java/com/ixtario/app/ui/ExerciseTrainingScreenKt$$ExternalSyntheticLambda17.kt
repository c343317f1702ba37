package com.ixtario.app.ui

import android.content.Context
import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda17`(@JvmField val `f$0`: LifecycleOwner?, @JvmField val `f$1`: Context?, @JvmField val `f$2`: MutableState<*>?, @JvmField val `f$3`: MutableState<*>?, @JvmField val `f$4`: MutableState<*>?, @JvmField val `f$5`: Vibrator?, @JvmField val `f$6`: MutableState<*>?, @JvmField val `f$7`: MutableState<*>?, @JvmField val `f$8`: MutableState<*>?, @JvmField val `f$9`: MutableState<*>?, @JvmField val `f$10`: MutableIntState?, @JvmField val `f$11`: TrainingRunHolder?, @JvmField val `f$12`: TrainingConsent?, @JvmField val `f$13`: MutableState<*>?, @JvmField val `f$14`: MutableState<*>?, @JvmField val `f$15`: MutableState<*>?, @JvmField val `f$16`: MutableState<*>?, @JvmField val `f$17`: MutableState<*>?, @JvmField val `f$18`: State<*>?, @JvmField val `f$19`: MutableState<*>?) : Function1<Any?, Any?> {
    /**
     * The argument must be a DisposableEffectScope or null. Anything else fails the cast with
     * ClassCastException.
     */
    override fun invoke(obj: Any?): Any? {
        // The twenty captured values are fixed when this object is built, so every call passes the
        // same State holders. The values inside those holders can still change between calls.
        return ExerciseTrainingScreenKt.`$r8$lambda$85hZDEVinuFnjYh_AePBNW98wqM`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, obj as DisposableEffectScope?)
    }
}
