package com.ixtario.app.ui

import android.os.Vibrator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.training.TrainingHapticThrottle
import com.ixtario.app.vision.CaptureFrame
import kotlinx.coroutines.Job

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda22`(@JvmField val `f$0`: Int?, @JvmField val `f$1`: TrainingConsent, @JvmField val `f$2`: String, @JvmField val `f$3`: MutableState<Boolean>, @JvmField val `f$4`: MutableState<Boolean>, @JvmField val `f$5`: State<() -> Boolean>, @JvmField val `f$6`: MutableState<Job?>, @JvmField val `f$7`: MutableState<Boolean>, @JvmField val `f$8`: TrainingRunHolder?, @JvmField val `f$9`: MutableState<ExerciseTrainingRun?>, @JvmField val `f$10`: Vibrator?, @JvmField val `f$11`: MutableState<Boolean>, @JvmField val `f$12`: MutableState<ExerciseCapture?>, @JvmField val `f$13`: MutableState<CaptureFrame?>, @JvmField val `f$14`: MutableState<TrainingVoice?>, @JvmField val `f$15`: MutableState<Int?>, @JvmField val `f$16`: MutableState<Boolean>, @JvmField val `f$17`: MutableState<Boolean>, @JvmField val `f$18`: MutableState<Boolean>, @JvmField val `f$19`: MutableState<Boolean>, @JvmField val `f$20`: MutableState<String?>, @JvmField val `f$21`: State<(Boolean) -> Unit>, @JvmField val `f$22`: State<(TrainingCompletion) -> Unit>, @JvmField val `f$23`: State<(Boolean) -> Unit>, @JvmField val `f$24`: MutableState<Boolean>, @JvmField val `f$25`: MutableState<TrainingCompletion?>, @JvmField val `f$26`: MutableLongState, @JvmField val `f$27`: MutableIntState, @JvmField val `f$28`: TrainingHapticThrottle, @JvmField val `f$29`: State<Boolean>, @JvmField val `f$30`: String) : (CaptureFrame) -> Unit {
    /**
     * Called with each frame the capture hands on.
     */
    override fun invoke(obj: CaptureFrame) {
        // f$0 is the consent token of the capture and may be null, which the target rejects. The
        // captured holders keep their identity across frames, and only their contents may change.
        return receiveTrainingFrame(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, this.`f$12`, this.`f$13`, this.`f$14`, this.`f$15`, this.`f$16`, this.`f$17`, this.`f$18`, this.`f$19`, this.`f$20`, this.`f$21`, this.`f$22`, this.`f$23`, this.`f$24`, this.`f$25`, this.`f$26`, this.`f$27`, this.`f$28`, this.`f$29`, this.`f$30`, obj)
    }
}
