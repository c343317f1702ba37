/*
 * Closes a training voice when its Compose effect is disposed and releases the shared voice slot.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceDisposable(
    private val voice: TrainingVoice,
    private val voiceState: MutableState<TrainingVoice?>,
) : DisposableEffectResult {
    override fun dispose() {
        voice.close()
        // Clears the slot only if no newer voice has replaced this one.
        if (voiceState.value === voice) {
            voiceState.value = null
        }
    }
}
