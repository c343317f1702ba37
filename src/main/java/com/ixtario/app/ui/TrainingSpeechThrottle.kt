/*
 * Decides whether spoken text may play: blank text never passes, and non-urgent text must differ
 * from the last allowed text and come at least 4000 ms after it.
 */
package com.ixtario.app.ui

class TrainingSpeechThrottle {
    private var lastText: String? = null
    private var lastAt: Long? = null

    fun allow(text: String, nowMs: Long, urgent: Boolean = false): Boolean {
        if (text.isBlank()) return false
        if (!urgent) {
            if (text == lastText) return false
            val previous = lastAt
            if (previous != null && nowMs - previous < 4_000L) return false
        }
        lastText = text
        lastAt = nowMs
        return true
    }
}
