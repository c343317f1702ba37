package com.ixtario.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentPhase
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.BalanceResult
import java.util.concurrent.CancellationException

internal suspend inline fun saveBalanceAssessment(
    evaluated: BalanceAssessmentResult,
    confirmed: Boolean,
    latestSave: State<suspend (BalanceAssessmentResult) -> BackgroundSnapshot>,
    saved: MutableState<BackgroundSnapshot?>,
    message: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // A passing result is stored as unable unless the user confirmed the actual completion; a
        // confirmed pass carries that confirmation.
        val persisted = if (evaluated.outcome == BalanceResult.PASS && !confirmed) {
            evaluated.copy(
                outcome = BalanceResult.UNABLE,
                phase = BalanceAssessmentPhase.UNABLE,
            )
        } else if (evaluated.outcome == BalanceResult.PASS) {
            evaluated.copy(conditionsConfirmed = true)
        } else { evaluated }
        // Every stored outcome, an unconfirmed pass saved as unable included, counts as saved.
        saved.value = latestSave.value.invoke(persisted)
        message.value = "评估结果已保存到本机背景档案。"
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
