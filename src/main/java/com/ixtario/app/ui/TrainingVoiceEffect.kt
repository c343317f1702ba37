package com.ixtario.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Holds what the training screen captured for its voice effect and hands it to startTrainingVoice.
 */
class TrainingVoiceEffect(
    private val active: Boolean,
    private val context: Context,
    private val loadPayload: (suspend (String) -> ByteArray)?,
    private val voiceStatus: MutableState<String?>,
    private val voice: MutableState<TrainingVoice?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The voice effect of the training screen, run with the DisposableEffectScope of its effect.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // loadPayload is the speech download and is passed on unchanged; a null one leaves the
        // voice without its fallback. Whatever the target returns is handed back unchanged.
        return startTrainingVoice(active, context, loadPayload, voiceStatus, voice)
    }
}
