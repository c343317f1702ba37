/*
 * Hosts assigned-lesson practice for one account. It loads assigned lessons and paged guided
 * history through the transport, then passes them to descendant content through
 * LocalAssignedContent, along with start and authorize callbacks. Once a lesson is started,
 * ExerciseTrainingScreen replaces that content. All per-user state sits inside a key on account
 * and session generation, so any change of either discards it. Every asynchronous step rechecks
 * that the session captured at its start is still current before writing state. A finished run is
 * saved, the active lesson is cleared, a reload is triggered and the records view is shown.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.records.AssignedLesson
import com.ixtario.app.records.GuidedHistoryItem
import com.ixtario.app.records.GuidedReceipt
import com.ixtario.app.records.JsonPracticeContextTransport
import com.ixtario.app.records.SyncSession

import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Outside AssignedPlanHost this is null, and it is also null while a lesson is active, because the
 * provider is only composed when no lesson is selected.
 */
val LocalAssignedContent = staticCompositionLocalOf<AssignedContent?> { null }

@Composable
internal fun AssignedPlanHost(
    owner: LifecycleOwner,
    transport: JsonPracticeContextTransport,
    account: String,
    session: () -> SyncSession?,
    today: LocalDate,
    page: AppPage,
    allowed: (AssignedLesson) -> Boolean,
    showRecords: () -> Unit,
    fullExercise: Boolean = true,
    measuredSave: (suspend (String, AssignedLesson, TrainingCompletion) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Lets same(), canStart and the remembered lambdas read the newest session provider and
    // eligibility predicate without restarting the load effect.
    val currentSession by rememberUpdatedState(session)
    val eligible by rememberUpdatedState(allowed)
    // True while the live session still belongs to the same account and generation as the one captured.
    fun same(since: SyncSession) = since.userId == account && currentSession()?.let {
        it.userId == account && it.generation == since.generation
    } == true
    // A new account or generation, for example 3 becoming 4, throws away lessons, records, errors,
    // the active lesson, the run id and the refresh counter.
    key(account, session()?.generation) {
        var lessons by remember { mutableStateOf(emptyList<AssignedLesson>()) }
        var records by remember { mutableStateOf(emptyList<GuidedHistoryItem>()) }
        var loadFailure by remember { mutableStateOf<String?>(null) }
        var active by remember { mutableStateOf<AssignedLesson?>(null) }
        // Saveable so a recreated screen keeps the same receipt id for a run in progress. A fresh
        // id is written on every start.
        var pendingRunId by rememberSaveable { mutableStateOf("") }
        // Incremented after each successful save to restart the load effect below.
        var refresh by remember { mutableIntStateOf(0) }

        // Restarts, cancelling any running load, whenever the page, the day, the refresh counter
        // or the session generation changes.
        LaunchedEffect(page, today, refresh, session()?.generation) {
            val since = currentSession() ?: return@LaunchedEffect
            if (since.userId != account) return@LaunchedEffect
            try {
                // Lessons load only on HOME. The also-check returns before the assignment, so a
                // response for a stale session is never stored.
                if (page == AppPage.HOME) lessons = withContext(Dispatchers.IO) {
                    transport.assignedLessons(since.token)
                }.also { if (!same(since)) return@LaunchedEffect }
                if (page == AppPage.RECORDS || page == AppPage.HOME) {
                    val collected = mutableListOf<GuidedHistoryItem>()
                    // Pages through the history, continuing after the last receipt id until no more pages remain.
                    do {
                        if (!same(since)) return@LaunchedEffect
                        val next = withContext(Dispatchers.IO) {
                            // The cursor is the id of the last receipt collected so far, so each
                            // request continues after the previous page.
                            transport.guidedPage(since.token, collected.lastOrNull()?.receipt?.id ?: "")
                        }
                        // first holds the page items, and second tells whether another page
                        // follows.
                        collected += next.first
                    } while (next.second)
                    // Records are replaced only after every page arrived for a still-current
                    // session, so a partial list is never shown.
                    if (same(since)) records = collected
                }
                loadFailure = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only HOME clears lessons on failure. Records keep their previous value.
                if (page == AppPage.HOME) lessons = emptyList()
                loadFailure ="专业方案资料暂未载入，请稍后重新打开。"
            }
        }

        val selected = active
        // For example, an eligible lesson dated yesterday returns false. A lesson without a
        // content guide is startable only when measuredSave is supplied.
        fun canStart(value: AssignedLesson) = currentSession()?.userId == account &&
            value.date == today &&
            eligible(value) &&
            (value.card.exercise.contentGuide != null || measuredSave != null)
        if (selected != null) {
            val exitStandalone = remember { { active = null } }
            // check and error throw IllegalStateException to the training screen if the session
            // changed or the lesson stopped being startable mid-run.
            val finishStandalone = remember<suspend (TrainingCompletion) -> Unit>(
                selected, currentSession, account, today, eligible, measuredSave, transport, showRecords
            ) {
                { completion ->
                    val since = currentSession() ?: error("Required value was null.")
                    check(same(since) && canStart(selected))
                    if (selected.card.exercise.contentGuide != null) {
                        val receipt = GuidedReceipt(
                            pendingRunId,
                            selected.card.ref.id,
                            selected.card.ref.version,
                            selected.revision,
                            completion.startedAt,
                            completion.endedAt,
                            completion.elapsedMs,
                            selected.slotId
                        )
                        val outcome = withContext(Dispatchers.IO) {
                            transport.saveAssigned(
                                since.token,
                                receipt,
                                selected,
                                completion.validSamples,
                                completion.reps,
                                completion.observedMs
                            )
                        }
                        // 200 or 201 with created or existing both count as success, so resending
                        // a receipt the server already holds under the same run id passes.
                        check(same(since) && outcome.id == receipt.id && outcome.status in setOf(200, 201) &&
                            outcome.result in setOf("created", "existing"))
                    } else {
                        (measuredSave ?: error("Required value was null.")).invoke(pendingRunId, selected, completion)
                        check(same(since))
                    }
                    // Reached only after a verified save. The reload then picks up the new
                    // receipt.
                    active = null
                    refresh++
                    showRecords()
                }
            }
            val allowStandalone = remember(selected, currentSession, account, today, eligible, measuredSave) {
                { canStart(selected) }
            }
            val exercise = remember(selected, fullExercise) {
                // Without fullExercise, the steps are blanked in a copy and the lesson's own card
                // is left unchanged.
                if (fullExercise) selected.card.exercise else selected.card.exercise.copy(steps = "")
            }
            ExerciseTrainingScreen(
                owner = owner,
                exerciseId = selected.card.ref.id,
                onBack = exitStandalone,
                onMeasured = finishStandalone,
                authenticated = "$account:$pendingRunId",
                allowed = allowStandalone,
                exercise = exercise
            )
        } else {
            val authorize = remember(currentSession, account, today, eligible, measuredSave) {
                ::canStart
            }
            val start = remember(currentSession, account, today, eligible, measuredSave) {
                { value: AssignedLesson ->
                    if (canStart(value)) { pendingRunId = UUID.randomUUID().toString(); active = value }
                }
            }
            CompositionLocalProvider(
                LocalAssignedContent provides AssignedContent(
                    lessons = lessons,
                    records = records,
                    canStart = authorize,
                    start = start,
                    error = loadFailure
                )
            ) { content() }
        }
    }
}
