package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixtario.app.vision.CaptureError
import com.ixtario.app.vision.CaptureFrame

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda23`(@JvmField val `f$0`: MutableState<ExerciseTrainingRun?>, @JvmField val `f$1`: Vibrator?, @JvmField val `f$2`: MutableState<Boolean>, @JvmField val `f$3`: MutableState<ExerciseCapture?>, @JvmField val `f$4`: MutableState<CaptureFrame?>, @JvmField val `f$5`: MutableState<TrainingVoice?>, @JvmField val `f$6`: MutableIntState, @JvmField val `f$7`: MutableState<String?>) : (CaptureError) -> Unit {
    /**
     * Called with the error the capture reports.
     */
    override fun invoke(obj: CaptureError) {
        // The eight captured values go first, in field order, and the error goes last.
        return receiveCaptureError(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, obj)
    }
}
