/*
 * Tests ExerciseTrainingScreen and BalanceAssessmentScreen inside a bare ComponentActivity. Each
 * screen asks captureFactory for its capture; the factory keeps the FakeCapture it builds in
 * capture, and feed pushes landmark lists through that capture's frame callback. The training test
 * scripts a squat run and waits for the onCompletion callback. The balance test saves a confirmed
 * PASS and then an unconfirmed UNABLE result through the save lambda. The rule chain registers the
 * activity before the compose rule launches it. The camera permission is granted before each test
 * so the screens go on to start their capture.
 */
package com.ixtario.app.ui

import android.Manifest
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentPhase
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.BalanceResult
import com.ixtario.app.vision.CaptureFrame
import com.ixtario.app.vision.PosePoint
import kotlin.math.PI
import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The training and balance screens composed on their own, behind the camera: a fake capture keeps
 * the frame callback each screen hands its capture factory, and the test feeds made-up landmarks
 * through it with the elapsed-time clock moved 100 ms per frame.
 */
/**
 * The app's manifest does not declare a plain ComponentActivity: as an outer rule, this makes it
 * known to Robolectric's package manager before a compose rule launches it.
 */
internal val componentActivityKnown = TestRule { base, _ ->
    object : Statement() {
        // addActivityIfNotPresent leaves an existing entry alone, so the rule can run before every
        // test.
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: on Robolectric's default 320x470 dp the balance result's lower buttons get no
// height.
@Config(qualifiers = "w411dp-h891dp")
class CaptureScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(componentActivityKnown).around(compose)

    /**
     * start only raises a flag. Frames come solely from the test calling onFrame.
     */
    private class FakeCapture(val onFrame: (CaptureFrame) -> Unit) : ExerciseCapture {
        var started = false
        override fun start() { started = true }
        override fun setLiveRequested(live: Boolean) {}
        override fun close() {}
    }

    /**
     * Set each time the factory runs. feed dereferences it with !!, so frames can only be fed
     * after a screen has asked for its capture.
     */
    private var capture: FakeCapture? = null
    /**
     * The other factory arguments are ignored.
     */
    private val captureFactory = ExerciseCaptureFactory { _, _, onFrame, _ -> FakeCapture(onFrame).also { capture = it } }

    @Before
    fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    private fun feed(points: List<PosePoint>) = capture!!.onFrame.feed(points)

    @Test
    fun `squat frames through the training screen's capture count repetitions and end in a completion`() {
        val completions = mutableListOf<TrainingCompletion>()
        compose.setContent {
            ExerciseTrainingScreen(
                compose.activity, "squat", onBack = {}, onMeasured = {}, authenticated = "lab-user",
                allowed = { true }, captureFactory = captureFactory, onCompletion = { completions += it },
            )
        }
        // The safety consent must be ticked before start is accepted.
        compose.onNodeWithTag("training-safety-consent").performClick()
        compose.onNodeWithTag("training-safety-start").performClick()
        compose.waitForIdle()
        assertTrue(capture!!.started)
        // Upright through the 10 s preparation, then a squat every 4 s until the run ends.
        var elapsed = 0L
        // The 300 s cap (3000 frames) ends the loop if no completion ever arrives.
        while (completions.isEmpty() && elapsed < 300_000L) {
            elapsed += 100
            // Upright through the first 101 frames, up to 10100 ms. Then bend follows 45(1 − cos):
            // 0° at 10100, 90° at 12100, and back to 0° at 14100.
            feed(squat(if (elapsed <= 10_100) 0.0 else 45 * (1 - cos(2 * PI * (elapsed - 10_100) / 4_000))))
        }
        val completion = completions.single()
        assertEquals("squat", completion.exerciseId)
        assertTrue("reps ${completion.reps}", completion.reps >= 30)
        assertTrue(completion.validSamples > 0)
        compose.onNodeWithTag("exercise-result").assertExists()
    }

    @Test
    fun `a steady balance recording is PASS and saved as PASS only with the confirmation`() {
        val saved = mutableListOf<BalanceAssessmentResult>()
        compose.setContent {
            BalanceAssessmentScreen(
                compose.activity, onBack = {}, snapshot = BackgroundSnapshot("lab-user", emptyList(), null, null),
                save = { result -> saved += result; BackgroundSnapshot("lab-user", listOf(result), result, null) },
                onResult = {}, onRestart = {}, restart = false, onDone = {}, captureFactory = captureFactory,
            )
        }
        compose.recordBalance(::feed)
        // Saving stays disabled until the conditions are confirmed.
        compose.onNodeWithText("保存结果").assertIsNotEnabled()
        // The confirmation is the screen's only toggleable node.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("保存结果").performClick()
        compose.onNodeWithText("评估结果已保存到本机背景档案。").assertExists()
        val confirmed = saved.single()
        assertEquals(BalanceResult.PASS, confirmed.outcome)
        assertTrue(confirmed.conditionsConfirmed && confirmed.capturedAtEpochMs > 0)

        // A second steady recording after restarting from the result page.
        compose.onNodeWithText("重新评估").performClick()
        compose.recordBalance(::feed)
        // This button saves straight away, with no confirmation.
        compose.onNodeWithText("未完成完整测试").performClick()
        compose.waitForIdle()
        val unconfirmed = saved.last()
        // One save per recording.
        assertEquals(2, saved.size)
        assertEquals(BalanceResult.UNABLE to BalanceAssessmentPhase.UNABLE, unconfirmed.outcome to unconfirmed.phase)
        assertFalse(unconfirmed.conditionsConfirmed)
    }
}
