/*
 * Robolectric UI tests that drive MainActivity's shell by writing a navigation state straight into
 * its AppNavigationViewModel and then checking the Compose tree. The training test opens an
 * exercise by id, ticks consent and presses start, expecting the consent-invalidated text. The
 * assessment test first loads a practice snapshot and waits for its background before navigating.
 */
package com.ixtario.app.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ixtario.app.MainActivity
import com.ixtario.app.onboarding.AppNavigationState
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.onboarding.PracticeViewModel
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * MainActivity's shell opening the training and assessment pages from the app's navigation state,
 * as TrainingStarter would once access is granted (the lab access check always refuses, so it
 * never does here).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellPagesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Keyed on the activity, the provider returns the activity-scoped view model instance, and the
     * state is written on the UI thread.
     */
    private fun open(state: AppNavigationState) = compose.runOnUiThread {
        ViewModelProvider(compose.activity)[AppNavigationViewModel::class.java].state = state
    }

    @Test
    fun `the training page shows a catalog exercise behind its safety overlay and stops it without access`() {
        open(AppNavigationState(page = AppPage.TRAINING, exerciseId = "squat"))
        compose.onNodeWithText("扶物深蹲 · 准备与安全").assertExists()
        // Start stays disabled until consent is ticked.
        compose.onNodeWithTag("training-safety-start").assertIsNotEnabled()
        compose.onNodeWithTag("training-safety-consent").performClick()
        compose.onNodeWithTag("training-safety-start").performClick()
        // onFirst because the message may appear in more than one node.
        compose.onAllNodesWithText(CONSENT_INVALIDATED).onFirst().assertExists()
    }

    @Test
    fun `the assessment page shows the balance screen once a background snapshot is loaded`() {
        val practice = ViewModelProvider(compose.activity)[PracticeViewModel::class.java]
        compose.activity.lifecycleScope.launch { practice.load("lab-user-patient-1") }
        // Polls for up to 10 000 ms, idling the main looper each pass so the launched load's
        // main-thread work can run.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            practice.background != null
        }
        open(AppNavigationState(page = AppPage.ASSESSMENT))
        compose.onNodeWithText("坐位平衡评估").assertExists()
        // The balance screen shows, but its start button stays disabled.
        compose.onNodeWithText("开始评估").assertIsNotEnabled()
    }
}
