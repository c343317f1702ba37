/*
 * Renders the bottom navigation items, the body of the current bar page and the records list.
 * Every navigation step assigns a fresh AppNavigationState to the view model's state, and the
 * shell reads state.page back to choose a screen. Exercise taps switch to DETAIL and store in
 * detailOrigin the page they started from. The records page merges the PracticeResult list passed
 * in with guided runs read from LocalAssignedContent.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ixtario.app.onboarding.AppNavigationState
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.onboarding.WeeklyTrainingPlan
import com.ixtario.app.records.PracticeResult
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The four bottom-bar pages, each with its label and icon, in bar order.
 */
private val shellPages = listOf(
    Triple(AppPage.HOME, "首页", Icons.Filled.Home),
    Triple(AppPage.DISCOVER, "发现", Icons.Filled.Search),
    Triple(AppPage.RECORDS, "记录", Icons.Filled.DateRange),
    Triple(AppPage.PROFILE, "我的", Icons.Filled.Person),
)

/**
 * Choosing a page starts it afresh, dropping any exercise or pending training of the page left.
 */
@Composable
internal fun RowScope.MotionAppShellNavigationItems(
    state: AppNavigationState,
    navigation: AppNavigationViewModel,
) {
    // selected is true only for an exact page match, so no bar item is highlighted while DETAIL or
    // another full-screen page is current.
    shellPages.forEach { (page, label, icon: ImageVector) ->
        NavigationBarItem(
            selected = state.page == page,
            onClick = { navigation.state = AppNavigationState(page = page) },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(label) },
        )
    }
}

/**
 * The exercise lambdas build the next state with state.copy, so any field they do not name keeps
 * its value from the current state.
 */
@Composable
internal fun MotionAppShellPages(
    state: AppNavigationState,
    signedIn: Boolean,
    records: List<PracticeResult>,
    generateReport: (suspend (PracticeResult) -> String)?,
    navigation: AppNavigationViewModel,
    overview: AccountOverview?,
    onTraining: () -> Unit,
    trainingPlan: WeeklyTrainingPlan?,
    today: LocalDate,
    busy: Boolean,
    onSignOut: () -> Unit,
) {
    // Shared by the records, profile and home screens; it replaces the state with the one
    // openAccount returns.
    val onAccount = { navigation.state = state.openAccount() }
    when (state.page) {
        // Discover opens a detail page only for a non-null id; a null selection leaves the state
        // unchanged.
        AppPage.DISCOVER -> GuestHome(
            selectedExerciseId = null,
            onSelectExercise = { id ->
                if (id != null) navigation.state = state.copy(page = AppPage.DETAIL, exerciseId = id, detailOrigin = AppPage.DISCOVER)
            },
            onStartTraining = onTraining,
        )
        AppPage.RECORDS -> RecordsScreen(signedIn, records, generateReport, onAccount)
        // The profile gets the list as passed, while RecordsScreen sorts its own copy.
        AppPage.PROFILE -> ProfileScreen(
            account = overview,
            isBusy = busy,
            onAccount = onAccount,
            onSignOut = onSignOut,
            records = records,
            today = today,
        )
        // HOME, and any full-screen page the shell did not draw itself.
        else -> PersonalHomeScreen(
            signedIn = signedIn,
            accountName = overview?.accountName,
            plan = trainingPlan,
            today = today,
            onAccount = onAccount,
            onExercise = { id ->
                navigation.state = state.copy(page = AppPage.DETAIL, exerciseId = id, detailOrigin = AppPage.HOME)
            },
            onTraining = onTraining,
        )
    }
}

/**
 * Saved practice records, newest first, each with its feedback report, then the guided runs of
 * assigned lessons.
 */
@Composable
private fun RecordsScreen(
    signedIn: Boolean,
    records: List<PracticeResult>,
    generateReport: (suspend (PracticeResult) -> String)?,
    onAccount: () -> Unit,
) {
    // Null when no assigned content is provided; guided is then empty and the error row is
    // skipped.
    val assigned = LocalAssignedContent.current
    val guided = assigned?.records.orEmpty().sortedByDescending { it.receipt.startedAt }
    // An Instant has no calendar fields, so the formatter needs a zone before it can format one;
    // the device zone gives local times.
    val time = DateTimeFormatter.ofPattern("M月d日 HH:mm").withZone(ZoneId.systemDefault())
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        MotionPageHeader(title = "记录")
        // weight(1f) makes the list fill the height left under the header and scroll within it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When signed out, a prompt and a login button come first, but the record and guided
            // items below are still emitted for whatever lists are passed.
            if (!signedIn) {
                item { Text("登录后可查看训练记录。", style = MaterialTheme.typography.bodyLarge) }
                item { MotionPrimaryButton("注册 / 登录", onAccount) }
            } else if (records.isEmpty() && guided.isEmpty()) {
                // Reached only when signed in, and only if both the local records and the guided
                // runs are empty.
                item { Text("暂无训练记录。", style = MaterialTheme.typography.bodyLarge) }
            }
            // Newest first. Lazy list keys must be unique, so two records with the same id would
            // make Compose throw.
            items(records.sortedByDescending { it.startedAtEpochMs }, key = { it.id }) { record ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "${time.format(Instant.ofEpochMilli(record.startedAtEpochMs))} · ${record.reps} 次",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    /**
                     * Without a report generator, only the time and count line is shown.
                     */
                    generateReport?.let { TrainingReportRow(record, it) }
                }
            }
            // The assigned content's error text sits between the local records and the guided
            // section.
            assigned?.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (guided.isNotEmpty()) {
                item { Text("专业方案记录", style = MaterialTheme.typography.titleLarge) }
                // The guided- prefix keeps these keys apart from the plain record ids in the same
                // LazyColumn.
                items(guided, key = { "guided-${it.receipt.id}" }) { item ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(item.exerciseName, style = MaterialTheme.typography.titleMedium)
                        // practiceMs splits into whole minutes and the remaining seconds: 125_000
                        // ms gives 2 min 5 s. Minutes are not capped at an hour, so 3_700_000 ms
                        // gives 61 min 40 s.
                        Text(
                            "${time.format(item.receipt.startedAt)} · 跟练 ${item.receipt.practiceMs / 60_000} 分 ${item.receipt.practiceMs / 1000 % 60} 秒",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
