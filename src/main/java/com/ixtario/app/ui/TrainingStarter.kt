/*
 * Decides whether a training session can begin: it either writes navigation state and a user
 * message explaining why not, or fills the shared training MutableStates and opens the training
 * page. It first refreshes access and syncs practice data, then drops the request if navigation
 * has moved on since requestedRevision was captured. The checks run in a fixed order: loading,
 * error, background owner, access, assessment, plan, exercise, then posture safety.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.MutableState
import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.onboarding.AppNavigationState
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.onboarding.BalanceGate
import com.ixtario.app.onboarding.PracticeViewModel
import com.ixtario.app.onboarding.assessmentCurrent
import com.ixtario.app.onboarding.canStartExercise
import com.ixtario.app.onboarding.effectiveVersion
import com.ixtario.app.training.ExerciseCatalog
import java.time.LocalDate
import java.util.UUID

internal class TrainingStarter(
    private val access: AccessViewModel,
    private val navigation: AppNavigationViewModel,
    private val requestedRevision: Long,
    private val practice: PracticeViewModel,
    private val requestedFrom: AppNavigationState,
    private val cloudDeviceId: String?,
    private val trainingSafetyMessage: MutableState<String>,
    private val trainingRecordId: MutableState<String>,
    private val trainingBackgroundVersion: MutableState<String>,
    private val trainingPlanId: MutableState<String>,
    private val trainingDay: MutableState<String>,
) {
    suspend fun start() {
        access.refreshAccess()
        if (access.entryContext().accessGranted) {
            configurePracticeSync(cloudDeviceId, practice, access)
            // Sync runs only when access is granted and a registration session user id exists.
            access.registration?.session?.userId?.let { practice.syncNow(it) }
        }
        // A changed revision means navigation moved after this start was requested, so the stale
        // request ends silently.
        if (navigation.revision != requestedRevision) return
        val context = access.entryContext()
        if (practice.loading || practice.syncBusy) {
            access.message = "正在读取个人资料，请稍候。"
            return
        }
        if (practice.error != null) {
            access.message = practice.error
            return
        }
        // If there is no background, or it belongs to another user, the data is reloaded and the
        // user is asked to start again instead of continuing.
        if (practice.background?.userId != context.userId) {
            practice.load(context.userId)
            access.message = "资料已重新读取，请再次开始。"
            return
        }
        val progress = practice.context(context, LocalDate.now())
        val background = practice.background
        val plan = practice.plan(LocalDate.now())
        val plannedToday = plan?.days?.get(LocalDate.now()).orEmpty()
        // An explicitly requested exercise wins. Otherwise it takes the first unfinished exercise
        // planned for today, falling back to the first planned one, so a fully completed day still
        // yields a target.
        val targetId = requestedFrom.exerciseId ?: (plannedToday.firstOrNull { !it.completed } ?: plannedToday.firstOrNull())?.exerciseId
        val exercise = targetId?.let(ExerciseCatalog::find)
        if (!context.accessGranted) {
            navigation.state = requestedFrom.requestTraining(context)
            val reason = access.registration?.access?.reason
            access.message = (
                when (reason) {
                    "consent_required" -> "请在账号页确认协议选择后继续。"
                    "consent_unavailable" -> "暂时无法确认协议选择，请在账号页重试。"
                    else -> "当前账号没有有效训练授权。"
                }
            )
            return
        }
        if (background == null || progress.background?.usable != true) {
            // A reassessment is due only for a gated background whose assessment has expired.
            val due = background != null && background.gate in setOf(BalanceGate.SEATED_ONLY, BalanceGate.SEATED_AND_STANDING) && !background.assessmentCurrent(LocalDate.now())
            navigation.state = requestedFrom.requestTraining(progress).copy(restartAssessment = due)
            if (due) access.message = "评估已满14天，请先完成坐位、立位复测。"
            return
        }
        if (plan == null) {
            navigation.state = requestedFrom.copy(page = AppPage.ASSESSMENT, trainingPending = false, restartAssessment = true)
            access.message = "当前安排不可用，请更新评估后继续。"
            return
        }
        if (exercise == null) {
            access.message = "今日安排已完成，可在记录页查看。"
            return
        }
        // Posture safety is checked against the background gate. A refusal sets only the safety
        // message and leaves navigation unchanged.
        if (!canStartExercise(progress, background.gate, exercise.posture)) {
            trainingSafetyMessage.value =
                "根据您当前的坐位、立位平衡评估，暂不建议进行${exercise.name}。请先选择允许的坐位动作；如需调整训练范围，请重新评估或咨询指导者。"
            return
        }
        // Each started session gets a fresh random record id, stored with the background version,
        // plan id and ISO date it runs under.
        trainingRecordId.value = UUID.randomUUID().toString()
        trainingBackgroundVersion.value = background.effectiveVersion()
        trainingPlanId.value = plan.id
        trainingDay.value = LocalDate.now().toString()
        navigation.state = requestedFrom.copy(page = AppPage.TRAINING, exerciseId = targetId, trainingPending = false)
    }
}
