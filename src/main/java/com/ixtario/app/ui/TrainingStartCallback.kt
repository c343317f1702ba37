/*
 * Packages the access-root start action as a no-argument function object, holding the models,
 * device id and Compose state holders so callers can pass it wherever a () -> Unit is expected.
 * Each invocation forwards all captured values, in constructor order, to accessRootCallback.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.MutableState

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.PracticeViewModel

internal class TrainingStartCallback(
    private val model: AccessViewModel,
    private val navigation: AppNavigationViewModel,
    private val practice: PracticeViewModel,
    private val cloudDeviceId: String,
    private val recordIdState: MutableState<String>,
    private val backgroundVersionState: MutableState<String>,
    private val planIdState: MutableState<String>,
    private val safetyMessageState: MutableState<String>,
    private val dayState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        accessRootCallback(
            model,
            navigation,
            practice,
            cloudDeviceId,
            recordIdState,
            backgroundVersionState,
            planIdState,
            safetyMessageState,
            dayState,
        )
    }
}
