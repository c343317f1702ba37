/*
 * Routes the app's top-level screens from the page held in the navigation view model's state.
 * Account, assessment, training and detail pages each take over the whole screen and return early,
 * so they show no bottom bar. Every other page is drawn inside a Scaffold whose bottom bar holds
 * the navigation items and whose body holds the page content. System back goes to the view model's
 * back() on any page other than HOME.
 */
package com.ixtario.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.onboarding.AppNavigationState
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.WeeklyTrainingPlan
import com.ixtario.app.records.PracticeResult
import java.time.LocalDate

/**
 * today defaults to rememberCurrentDate(owner), and onRestartAssessment defaults to replacing the
 * navigation state with a fresh AppNavigationState.
 */
@Composable
internal fun MotionAppShell(
    owner: LifecycleOwner,
    navigation: AppNavigationViewModel,
    signedIn: Boolean,
    onTraining: () -> Unit,
    accountOverview: AccountOverview? = null,
    busy: Boolean = false,
    onSignOut: () -> Unit = {},
    trainingPlan: WeeklyTrainingPlan? = null,
    today: LocalDate = rememberCurrentDate(owner),
    snapshot: BackgroundSnapshot? = null,
    history: List<PracticeResult> = emptyList(),
    assessmentSave: suspend (BalanceAssessmentResult) -> BackgroundSnapshot = {
        throw IllegalStateException("保存暂不可用")
    },
    onAssessmentResult: (BalanceAssessmentResult) -> Unit = {},
    onAssessmentDone: () -> Unit = {},
    onRestartAssessment: () -> Unit = { navigation.state = AppNavigationState() },
    onTrainingComplete: suspend (TrainingCompletion) -> Unit = {
        throw IllegalStateException("保存暂不可用")
    },
    label: String = "",
    canStart: () -> Boolean = { false },
    loadPayload: (suspend (String) -> ByteArray)? = null,
    generateReport: (suspend (PracticeResult) -> String)? = null,
    account: @Composable (() -> Unit) -> Unit,
) {
    // Every branch below reads this one state snapshot, so the page check and the values passed on
    // always agree.
    val state = navigation.state
    // Keeps saveable UI state per key, so leaving a bottom-bar page and coming back can restore
    // what it remembered.
    val holder = rememberSaveableStateHolder()

    // Registered before the early returns, so back handling also covers the full-screen pages.
    BackHandler(enabled = state.page != AppPage.HOME) { navigation.back() }

    if (state.page == AppPage.ACCOUNT) {
        // The account slot is given onTraining so it can start training by itself.
        account(onTraining)
        return
    }

    if (state.page == AppPage.ASSESSMENT) {
        // With no snapshot yet, a back button and a loading notice are shown instead of the
        // assessment screen.
        snapshot?.let {
            BalanceAssessmentScreen(owner, navigation::back, it, assessmentSave, onAssessmentResult, onRestartAssessment, state.restartAssessment, onAssessmentDone)
        } ?: Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), Arrangement.Top, Alignment.Start) {
            MotionBackButton(navigation::back)
            Text("正在读取评估资料；若未能载入，请返回后重试。")
        }
        return
    }

    if (state.page == AppPage.TRAINING) {
        // A missing exerciseId is passed on as an empty string.
        ExerciseTrainingScreen(owner, state.exerciseId.orEmpty(), navigation::back, onTrainingComplete, label, canStart, loadPayload)
        return
    }

    if (state.page == AppPage.DETAIL) {
        // A null id means leave, so state.back() is applied; any other id stays on DETAIL and only
        // swaps exerciseId, e.g. "b" gives state.copy(exerciseId = "b").
        GuestHome(state.exerciseId, { id -> navigation.state = if (id == null) state.back() else state.copy(exerciseId = id) }, onTraining)
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                MotionAppShellNavigationItems(state, navigation)
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keyed by page name, so each page keeps its own saved state.
            holder.SaveableStateProvider(state.page.name) {
                MotionAppShellPages(
                    state = state,
                    signedIn = signedIn,
                    records = history,
                    generateReport = generateReport,
                    navigation = navigation,
                    overview = accountOverview,
                    onTraining = onTraining,
                    trainingPlan = trainingPlan,
                    today = today,
                    busy = busy,
                    onSignOut = onSignOut,
                )
            }
        }
    }
}
