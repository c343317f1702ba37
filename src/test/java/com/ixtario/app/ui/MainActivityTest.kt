/*
 * Starts the real MainActivity against the lab servers and drives it through on-screen text and
 * test tags. It covers tab switching, the catalog, sign-in, refusal messages, sign-out,
 * reassessment and a measured lesson. Background work comes back through the main looper, so waits
 * poll with that looper idled. Tests that need training access sign in, then hand AccessViewModel
 * a granted copy of the refused registration. They then wait for PracticeViewModel to load.
 * Capture tests swap in ShadowPoseCapture and feed landmarks through its kept callback.
 */
package com.ixtario.app.ui

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ixtario.app.LabServers
import com.ixtario.app.MainActivity
import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.access.LabRegistration
import com.ixtario.app.onboarding.AppNavigationState
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.onboarding.BalanceObservation
import com.ixtario.app.onboarding.BalancePosture
import com.ixtario.app.onboarding.ObservationStatus
import com.ixtario.app.onboarding.PracticeViewModel
import com.ixtario.app.onboarding.evaluateBalance
import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.ExercisePhase
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app as it starts: MainActivity with its shell, against the lab replacements
 * (stubs/lab_server.py), driven through the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(LabServers.updateCheckedNow).around(rule)

    companion object {
        // Before the rule launches MainActivity.
        @BeforeClass @JvmStatic
        fun startLab() = LabServers.ensureRunning()
    }

    /**
     * Text alone can also match page content with the same words. Requiring selectable and
     * clickable narrows the match to the bottom bar entries.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable() and hasClickAction())

    private fun button(label: String) = rule.onNode(hasText(label) and hasClickAction())

    // Network and storage calls run on Dispatchers.IO and come back through the main looper.
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll idles the main looper first, so results posted back from Dispatchers.IO are
        // applied. The wait gives up after 10 s.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(matcher: SemanticsMatcher) = waitUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(password: String) {
        // The sign-in label can appear in more than one clickable node, so the first one is used.
        rule.onAllNodes(hasText("注册 / 登录") and hasClickAction()).onFirst().performClick()
        rule.onNode(hasText("用户名") and hasSetTextAction()).performTextInput("lab-patient")
        rule.onNode(hasText("密码") and hasSetTextAction()).performTextInput(password)
        button("登录").performClick()
    }

    // Behind the access check, which the lab stand-in always refuses: lab-patient's own session with
    // the access a granted check would leave (test state only), its practice data loaded.
    private fun signInWithAccess(): PracticeViewModel {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        signIn("lab-patient-pass")
        waitFor(hasText("查看账号"))
        val access = ViewModelProvider(rule.activity)[AccessViewModel::class.java]
        // The registration kept from the refused access check. It must exist, or !! throws here.
        val refused = access.registration!!
        // Valid for a day from now, as an ISO instant.
        val until = Instant.now().plus(Duration.ofDays(1)).toString()
        // accept changes ViewModel state the UI observes, so it runs on the UI thread.
        rule.runOnUiThread { access.accept(LabRegistration(refused.session, refused.access.copy(allowed = true, effectiveUntil = until))) }
        val practice = ViewModelProvider(rule.activity)[PracticeViewModel::class.java]
        // Starting training reads the loaded background, so callers must not act before this.
        waitUntil { !practice.loading && practice.background != null }
        return practice
    }

    @Test
    fun bottomBarSwitchesThePages() {
        rule.onNodeWithText("今日训练").assertExists()
        tab("发现").performClick()
        rule.onNodeWithText("全部").assertExists()
        tab("记录").performClick()
        rule.onNodeWithText("登录后可查看训练记录。").assertExists()
        tab("我的").performClick()
        rule.onNodeWithText("尚未登录").assertExists()
        tab("首页").performClick()
        rule.onNodeWithText("今日训练").assertExists()
    }

    @Test
    fun discoverListsTheCatalogAndOpensADetail() {
        tab("发现").performClick()
        // onFirst is used because the name may appear in more than one node of the list.
        val first = ExerciseCatalog.all.first().name
        rule.onAllNodesWithText(first).onFirst().performClick()
        button("开始训练").assertExists()
        rule.onAllNodesWithText("动作准备").onFirst().assertExists()
    }

    @Test
    fun signInAcceptsAListedAccount() {
        signIn("lab-patient-pass")
        // The lab session carries no name, so the account button shows the generic label.
        waitFor(hasText("查看账号"))
        rule.onNodeWithText("今日训练").assertExists()
        rule.onNodeWithText("注册 / 登录").assertDoesNotExist()
    }

    @Test
    fun signInRefusesAWrongPassword() {
        signIn("not-the-password")
        waitFor(hasText("\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u6b63\u786e"))
        // The form is still showing, so the refused sign-in did not leave the account page.
        rule.onNode(hasText("用户名") and hasSetTextAction()).assertExists()
    }

    @Test
    fun startingTrainingIsAnsweredWithTheAccessRefusal() {
        signIn("lab-patient-pass")
        waitFor(hasText("查看账号"))
        // A start reads the account's practice data, loaded after sign-in; until then it asks to wait.
        val practice = ViewModelProvider(rule.activity)[PracticeViewModel::class.java]
        waitUntil { !practice.loading && practice.background != null }
        tab("发现").performClick()
        rule.onAllNodesWithText(ExerciseCatalog.all.first().name).onFirst().performClick()
        button("开始训练").performClick()
        waitFor(hasText("当前账号没有有效训练授权。"))
        rule.onNodeWithText("账号 / 权限").assertExists()
    }

    @Test
    fun profileShowsTheAccountAndSignsOut() {
        signIn("lab-patient-pass")
        waitFor(hasText("查看账号"))
        tab("我的").performClick()
        rule.onNodeWithText("账号信息").performClick()
        rule.onNodeWithText("账号 ID：lab-user-patient-1").assertExists()
        button("注销").performScrollTo().performClick()
        // Signing out leads back to HOME as a guest.
        waitFor(hasText("注册 / 登录"))
        tab("我的").performClick()
        rule.onNodeWithText("尚未登录").assertExists()
    }

    @Test
    fun anAccountMessageDoesNotPopUpAgainAfterTheAccountPage() {
        signIn("not-the-password")
        waitFor(hasText("\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u6b63\u786e"))
        // Leaves the account page by its back button. The message must not be shown again on HOME.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("今日训练").assertExists()
        rule.onNodeWithText("\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u6b63\u786e").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPoseCapture::class])
    fun reassessingAfterASavedResultStartsAgainOnTheAssessmentPage() {
        signInWithAccess()
        val navigation = ViewModelProvider(rule.activity)[AppNavigationViewModel::class.java]
        // Goes straight to the assessment page by setting the navigation state, not by tapping
        // through.
        rule.runOnUiThread { navigation.state = AppNavigationState(page = AppPage.ASSESSMENT) }
        rule.waitForIdle()
        rule.recordBalance { ShadowPoseCapture.onFrame!!.feed(it) }
        // Saves the recording as an unconfirmed, incomplete result.
        rule.onNodeWithText("未完成完整测试").performClick()
        waitFor(hasText("评估结果已保存到本机背景档案。"))
        rule.onNodeWithText("重新评估").performClick()
        // The assessment's start page is shown, not the saved result.
        rule.onNodeWithText("坐位平衡评估").assertExists()
        rule.onNodeWithText("开始评估").assertExists()
        assertEquals(AppPage.ASSESSMENT, navigation.state.page)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPoseCapture::class])
    fun assignedLessonsStartAndAMeasuredOneIsSavedAsAPractice() {
        val practice = signInWithAccess()
        // A current sitting and standing pass give today's plan, which the lessons need.
        val passed = { posture: BalancePosture -> evaluateBalance(BalanceObservation(posture, ObservationStatus.REVIEW_REQUIRED,
            30_000, 0.95, 0.5, 0.8, 3.0, 200, System.currentTimeMillis())).copy(conditionsConfirmed = true) }
        // Launched on the activity's lifecycleScope; both postures are saved for lab-patient's
        // account.
        rule.activity.lifecycleScope.launch { BalancePosture.entries.forEach { practice.saveAssessment("lab-user-patient-1", passed(it)) } }
        // Wait until both saves have turned into a plan for today.
        waitUntil { practice.plan(LocalDate.now()) != null }
        // HOME loads the lessons of the granted session when it is opened again.
        tab("记录").performClick()
        tab("首页").performClick()
        // Both of lab-patient's lessons offer to start; the measured one (touch-ear) is started.
        val home = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // The start button is matched only inside the named lesson's text area, so each lesson's
        // own button is found.
        val start = { name: String -> hasText("开始跟练") and hasAnyAncestor(hasContentDescription("${name}文字区域")) }
        for (name in listOf("坐姿缓慢转头", "屈肘摸对侧耳")) {
            // The lesson may not be composed yet, so the scroll is retried until it succeeds.
            waitUntil { runCatching { home.performScrollToNode(hasContentDescription("${name}文字区域")) }.isSuccess }
            rule.onNode(start(name)).assertExists()
        }
        rule.onNode(start("屈肘摸对侧耳")).performClick()
        rule.onNodeWithTag("training-safety-consent").performClick()
        rule.onNodeWithTag("training-safety-start").performClick()
        rule.waitForIdle()
        // Seated upright with both arms in view until the run ends.
        val run = ViewModelProvider(rule.activity)[TrainingRunHolder::class.java].run!!
        // Up to 3000 frames, 300 s at 100 ms each. Frames stop once the run is FINISHED, and
        // squat(0.0) provides the upright pose.
        repeat(3_000) { if (run.state.phase != ExercisePhase.FINISHED) ShadowPoseCapture.onFrame!!.feed(squat(0.0)) }
        rule.onNodeWithTag("exercise-save").performClick()
        waitUntil { practice.history.isNotEmpty() }
        val saved = practice.history.single()
        assertEquals("touch-ear", saved.exerciseId)
        // The history row shows the saved repetition count.
        rule.onNodeWithText("· ${saved.reps} 次", substring = true).assertExists()
    }
}
