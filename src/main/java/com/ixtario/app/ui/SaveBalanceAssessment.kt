package com.ixtario.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentPhase
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.BalanceResult
import java.util.concurrent.CancellationException

private suspend inline fun saveBalanceAssessment(
    evaluated: BalanceAssessmentResult,
    latestSave: State<suspend (BalanceAssessmentResult) -> BackgroundSnapshot>,
    saved: MutableState<BackgroundSnapshot?>,
    message: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // A passing result is stored as unable until the user confirms the actual completion.
        val persisted = if (evaluated.outcome == BalanceResult.PASS) {
            evaluated.copy(
                outcome = BalanceResult.UNABLE,
                phase = BalanceAssessmentPhase.UNABLE,
            )
        } else { evaluated }
        val snapshot = latestSave.value.invoke(persisted)
        // A passing result leaves the saved snapshot unchanged, so nothing counts as saved until
        // the user confirms completion.
        if (evaluated.outcome != BalanceResult.PASS) saved.value = snapshot
        message.value = if (evaluated.outcome == BalanceResult.PASS) {
            "请确认本次实际完成情况。"
        } else { "评估结果已保存到本机背景档案。" }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the retry message.
        throw cause
    } catch (_: Exception) {
        message.value = "保存未完成，请重试；当前不会解锁训练。"
    } finally {
        // Runs on success, failure and cancellation, so the saving flag never stays set.
        saving.value = false
    }
}
