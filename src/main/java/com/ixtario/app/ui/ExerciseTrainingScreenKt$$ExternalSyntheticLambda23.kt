package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.vision.CaptureError

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda23`(@JvmField val `f$0`: Boolean, @JvmField val `f$1`: MutableState<*>?, @JvmField val `f$2`: MutableState<*>?, @JvmField val `f$3`: TrainingRunHolder?, @JvmField val `f$4`: TrainingConsent?, @JvmField val `f$5`: MutableState<*>?, @JvmField val `f$6`: Vibrator?, @JvmField val `f$7`: MutableState<*>?, @JvmField val `f$8`: MutableState<*>?, @JvmField val `f$9`: MutableState<*>?, @JvmField val `f$10`: MutableState<*>?, @JvmField val `f$11`: MutableState<*>?, @JvmField val `f$12`: MutableState<*>?, @JvmField val `f$13`: MutableState<*>?, @JvmField val `f$14`: MutableState<*>?, @JvmField val `f$15`: MutableState<*>?, @JvmField val `f$16`: State<*>?) : Function1<Any?, Any?> {
    /**
     * Only a CaptureError or null gets past the cast. Other types throw ClassCastException.
     */
    override fun invoke(obj: Any?): Any? {
        // The seventeen captured values go first, in field order, and the error goes last. Many of
        // them share MutableState<*>, so a reordered argument would still compile.
        return ExerciseTrainingScreenKt.`$r8$lambda$r6n7PJ5u1PGova6byQEKPqMtBq8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, obj as CaptureError?)
    }
}
