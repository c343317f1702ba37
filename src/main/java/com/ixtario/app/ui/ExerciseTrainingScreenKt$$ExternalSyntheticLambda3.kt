package com.ixtario.app.ui

import android.content.Context
import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda3`(@JvmField val `f$0`: Boolean, @JvmField val `f$1`: Context?, @JvmField val `f$2`: Function2<*, *, *>?, @JvmField val `f$3`: MutableState<*>?, @JvmField val `f$4`: TrainingCompletion?, @JvmField val `f$5`: MutableState<*>?, @JvmField val `f$6`: MutableState<*>?, @JvmField val `f$7`: MutableState<*>?, @JvmField val `f$8`: MutableState<*>?, @JvmField val `f$9`: MutableState<*>?, @JvmField val `f$10`: String?, @JvmField val `f$11`: MutableState<*>?, @JvmField val `f$12`: MutableState<*>?, @JvmField val `f$13`: State<*>?, @JvmField val `f$14`: MutableState<*>?, @JvmField val `f$15`: MutableState<*>?, @JvmField val `f$16`: TrainingRunHolder?, @JvmField val `f$17`: TrainingConsent?, @JvmField val `f$18`: MutableState<*>?, @JvmField val `f$19`: Vibrator?, @JvmField val `f$20`: MutableState<*>?, @JvmField val `f$21`: MutableState<*>?, @JvmField val `f$22`: MutableState<*>?, @JvmField val `f$23`: MutableState<*>?, @JvmField val `f$24`: MutableState<*>?, @JvmField val `f$25`: MutableState<*>?, @JvmField val `f$26`: MutableState<*>?, @JvmField val `f$27`: MutableState<*>?, @JvmField val `f$28`: State<*>?, @JvmField val `f$29`: State<*>?, @JvmField val `f$30`: State<*>?, @JvmField val `f$31`: State<*>?) : Function1<Any?, Any?> {
    /**
     * Accepts a DisposableEffectScope or null. A value of another type throws ClassCastException
     * at the cast.
     */
    override fun invoke(obj: Any?): Any? {
        // f$2 is a two-argument function with wildcard types and is passed on without checks.
        // Positions f$0 to f$31 must mirror the target's parameters. The many MutableState<*> and
        // State<*> fields share types, so a swap compiles unnoticed. Whatever the target returns
        // is handed back unchanged.
        return ExerciseTrainingScreenKt.`$r8$lambda$C2ZIy63LIkeNprhA_aLhGH6THE4`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, this.`f$31`, obj as DisposableEffectScope?)
    }
}
