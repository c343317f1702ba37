package com.ixtario.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Guarda os valores capturados pela tela de treino e os repassa ao corpo do lambda em ExerciseTrainingScreenKt.
 */
class `ExerciseTrainingScreenKt$$ExternalSyntheticLambda3`(@JvmField val `f$0`: Boolean, @JvmField val `f$1`: Context, @JvmField val `f$2`: (suspend (String) -> ByteArray)?, @JvmField val `f$3`: MutableState<String?>, @JvmField val `f$4`: MutableState<TrainingVoice?>) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The voice effect of the training screen, run with the DisposableEffectScope of its effect.
     */
    override fun invoke(obj: DisposableEffectScope): DisposableEffectResult {
        // f$2 is the speech download and is passed on unchanged; a null one leaves the voice
        // without its fallback. Whatever the target returns is handed back unchanged.
        return startTrainingVoice(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`)
    }
}
