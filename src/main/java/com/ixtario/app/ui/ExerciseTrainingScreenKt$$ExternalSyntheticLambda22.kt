package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.vision.CaptureFrame

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda22`(@JvmField val `f$0`: Int?, @JvmField val `f$1`: TrainingConsent?, @JvmField val `f$2`: MutableState<*>?, @JvmField val `f$3`: MutableState<*>?, @JvmField val `f$4`: MutableState<*>?, @JvmField val `f$5`: String?, @JvmField val `f$6`: MutableState<*>?, @JvmField val `f$7`: State<*>?, @JvmField val `f$8`: MutableState<*>?, @JvmField val `f$9`: MutableState<*>?, @JvmField val `f$10`: TrainingRunHolder?, @JvmField val `f$11`: MutableState<*>?, @JvmField val `f$12`: Vibrator?, @JvmField val `f$13`: MutableState<*>?, @JvmField val `f$14`: MutableState<*>?, @JvmField val `f$15`: MutableState<*>?, @JvmField val `f$16`: MutableState<*>?, @JvmField val `f$17`: MutableState<*>?, @JvmField val `f$18`: MutableState<*>?, @JvmField val `f$19`: MutableState<*>?, @JvmField val `f$20`: MutableState<*>?, @JvmField val `f$21`: MutableState<*>?, @JvmField val `f$22`: State<*>?, @JvmField val `f$23`: State<*>?, @JvmField val `f$24`: State<*>?, @JvmField val `f$25`: MutableLongState?, @JvmField val `f$26`: MutableIntState?) : Function1<Any?, Any?> {
    /**
     * The frame arrives as Any? and must be a CaptureFrame or null. Otherwise the cast throws
     * ClassCastException before the target runs.
     */
    override fun invoke(obj: Any?): Any? {
        // f$0 is a nullable Int, so null is passed on unchanged. The captured holders keep their
        // identity across frames, and only their contents may change. The target's result is
        // returned as is.
        return ExerciseTrainingScreenKt.`$r8$lambda$x8B7qPNG2aF2glBWe_tVxJeTYiQ`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, obj as CaptureFrame?)
    }
}
