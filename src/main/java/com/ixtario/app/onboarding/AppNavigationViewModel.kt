/*
 * Holds the navigation state in Compose state so reads trigger recomposition. Every assignment
 * through state bumps revision, even when the new value equals the old one.
 */
package com.ixtario.app.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

internal class AppNavigationViewModel : ViewModel() {
    private var current by mutableStateOf(AppNavigationState())
    var state: AppNavigationState
        get() = current
        set(value) {
            current = value
            revision += 1
        }
    var revision: Long = 0L
        private set

    fun back() {
        state = current.back()
    }
}
