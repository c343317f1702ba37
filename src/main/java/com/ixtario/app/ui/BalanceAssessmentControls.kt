/*
 * Draws the lower panel of a balance assessment as a composable function object. The top is a
 * weighted, scrollable block of result, guidance and error text. Below it sit a two-tab source
 * selector and an action area chosen by the phase. All state comes in through the constructor and
 * every user action goes back out through a callback, so the caller owns phase, timers, result,
 * saved gate and saving flag. Changing what is shown means passing new values. In RESULT the panel
 * first asks for the result to be saved, then offers the next step that matches the saved gate.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.BalanceGate
import com.ixtario.app.onboarding.BalanceGuidance
import com.ixtario.app.onboarding.BalancePosture
import com.ixtario.app.onboarding.BalanceResult

/**
 * Lower panel of the balance assessment: scrollable guidance, the source tabs and the
 * actions for the current phase.
 */
internal class BalanceAssessmentControls(
    private val live: Boolean,
    private val balanceAccent: Color,
    private val phase: BalancePhase,
    private val started: Boolean,
    private val trackable: Boolean,
    private val onStart: () -> Unit,
    private val countdown: Int,
    private val remaining: Int,
    private val onStop: () -> Unit,
    private val result: BalanceAssessmentResult?,
    private val savedGate: BalanceGate?,
    private val saving: Boolean,
    private val onSave: (Boolean) -> Unit,
    private val onNext: () -> Unit,
    private val onFinished: () -> Unit,
    private val onRetry: () -> Unit,
    private val posture: BalancePosture,
    private val guidance: BalanceGuidance,
    private val message: String?,
    private val onLive: (Boolean) -> Unit,
) : @Composable (Modifier) -> Unit {
    /**
     * Because the class implements a composable function type, callers use an instance like a
     * composable lambda and pass the Modifier that is applied to the outer column only.
     */
    @Composable
    override fun invoke(modifier: Modifier) {
        Column(
            modifier = modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight gives this block whatever height the tab row and action area leave over,
            // so long guidance scrolls here instead of pushing the buttons off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The result headline appears only in RESULT and only when a result exists; in
                // every other case the panel starts with the preparation heading.
                if (phase == BalancePhase.RESULT && result != null) {
                    Text(
                        when (result.outcome) {
                            BalanceResult.PASS -> if (posture == BalancePosture.SITTING) {
                                "本次坐位画面符合测试条件"
                            } else {
                                "本次立位画面符合测试条件"
                            }
                            BalanceResult.FAIL -> if (posture == BalancePosture.SITTING) {
                                "为了保障安全，暂时无法进行练习"
                            } else {
                                "本次立位未通过，仅安排坐位练习"
                            }
                            BalanceResult.UNABLE -> "本次未能完成，准备好后可重新评估"
                            else -> "画面数据不足，请调整位置后重试"
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The disclaimer is always shown together with the result headline, never on
                    // its own.
                    Text(
                        "这是测试版动作筛选结果，不代表医疗判断或安全保证。",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Only RECORDING switches the heading to "hold the posture"; PREPARE, COUNTDOWN
                // and RESULT all show the preparation heading.
                Text(
                    if (phase == BalancePhase.RECORDING) "保持姿势" else "动作准备",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(guidance.preparation, style = MaterialTheme.typography.bodyLarge)
                Text(guidance.framing, style = MaterialTheme.typography.bodyMedium)
                Text("无需刻意摇晃或挑战极限；不稳或不适请停止。", style = MaterialTheme.typography.bodyMedium)
                // The error text is rendered only when message is non-null.
                message?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            // The selected index is derived from live: false gives 0, the on-device tab, and true
            // gives 1. Each tab only reports the wanted value through onLive, so the selection
            // moves only after the caller passes a new live.
            TabRow(
                selectedTabIndex = if (live) 1 else 0,
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = balanceAccent,
                tabs = {
                    Tab(!live, { onLive(false) }, text = { Text("本机") })
                    Tab(live, { onLive(true) }, text = { Text("飞书") })
                },
            )
            when (phase) {
                // The 3-second and 30-second durations exist here only as text; this panel runs no
                // timer itself.
                BalancePhase.PREPARE -> {
                    Text(
                        "点击开始后预备 3 秒，随后采集 30 秒并自动结束。",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Start is enabled only when both started and trackable are true.
                    Button(
                        onClick = onStart,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        enabled = started && trackable,
                    ) { Text("开始评估") }
                }
                // One label picks both the prefix and the number by phase: COUNTDOWN with
                // countdown = 3 reads "预备 3 秒", and RECORDING with remaining = 12 reads "剩余 12 秒".
                // Stop stays enabled in both phases.
                BalancePhase.COUNTDOWN, BalancePhase.RECORDING -> {
                    Text(
                        "${if (phase == BalancePhase.COUNTDOWN) "预备" else "剩余"} ${if (phase == BalancePhase.COUNTDOWN) countdown else remaining} 秒",
                        style = MaterialTheme.typography.headlineMedium,
                        color = balanceAccent,
                    )
                    OutlinedButton(
                        onClick = onStop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                    ) { Text("停止") }
                }
                BalancePhase.RESULT -> {
                    // The local copy lets the null check below smart-cast for use inside the click
                    // lambdas.
                    val finalResult = result
                    // Save controls appear only while a result exists and no gate has been saved
                    // yet. Once savedGate is set, the same spot switches to the next-step buttons.
                    // With no result and no saved gate, only the retry button is shown.
                    if (finalResult != null && savedGate == null) {
                        // The state is keyed by finalResult, so the checkbox resets to unchecked
                        // whenever a new result object arrives, for example after a retry.
                        val complete = remember(finalResult) { mutableStateOf(false) }
                        // The confirmation checkbox is shown only for PASS; the user must tick it
                        // before the main save button becomes enabled.
                        if (finalResult.outcome == BalanceResult.PASS) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(
                                    checked = complete.value,
                                    onCheckedChange = { complete.value = it },
                                    enabled = !saving,
                                )
                                Text(
                                    "本次保持指定姿势，未借助扶持或靠背，且没有不适。",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                        // For PASS, saving needs the box ticked. For any other outcome, saving is
                        // allowed whenever nothing is being saved, and onSave receives false
                        // because the checkbox is never shown.
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                            enabled = !saving &&
                                (finalResult.outcome != BalanceResult.PASS || complete.value),
                            onClick = { onSave(complete.value) },
                        ) {
                            Text(if (saving) "正在保存…" else "保存结果")
                        }
                        // This secondary action lets a PASS be saved as incomplete without ticking
                        // the box, by always passing false.
                        if (finalResult.outcome == BalanceResult.PASS) {
                            TextButton(enabled = !saving, onClick = { onSave(false) }) {
                                Text("未完成完整测试")
                            }
                        }
                    } else if (savedGate == BalanceGate.STANDING_REQUIRED) {
                        // STANDING_REQUIRED leads on to the standing test through onNext.
                        Button(
                            onClick = onNext,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                        ) { Text("保持坐稳并进入立位测试") }
                    } else if (savedGate in setOf(
                            BalanceGate.SEATED_ONLY,
                            BalanceGate.SEATED_AND_STANDING,
                        )
                    ) {
                        // Either seated gate ends the assessment through onFinished.
                        Button(
                            onClick = onFinished,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp),
                        ) {
                            Text("完成评估")
                        }
                    }
                    // Retry is always present in RESULT and is disabled only while a save is in
                    // progress.
                    OutlinedButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        enabled = !saving,
                        onClick = onRetry,
                    ) { Text("重新评估") }
                }
            }
        }
    }
}
