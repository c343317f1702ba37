/*
 * Supplies the instructions for a balance assessment, with separate title, preparation, framing
 * and during-test text for each posture.
 */
package com.ixtario.app.onboarding

import androidx.compose.runtime.Immutable

@Immutable
data class BalanceGuidance(
    val title: String,
    val preparation: String,
    val framing: String,
    val during: String,
    val durationSeconds: Int = 30,
)

/**
 * Both postures keep the 30-second default duration, and only the text differs between them.
 */
internal fun balanceGuidance(posture: BalancePosture): BalanceGuidance = when (posture) {
    BalancePosture.SITTING -> BalanceGuidance(
        title = "坐位平衡评估",
        preparation = "请在稳固的椅子上端坐。双脚平放，双臂交叉于胸前。",
        framing = "面向摄像头，让肩部、髋部和双脚进入画面。请保持身体对准画面中心。",
        during = "保持端坐，双脚平放，自然呼吸。如不适，请立即停止。",
    )
    BalancePosture.STANDING -> BalanceGuidance(
        title = "立位平衡评估",
        preparation = "请在稳固支撑物旁自然站立，双脚平放。保持睁眼。",
        framing = "面向摄像头，让全身及双脚进入画面。请保持身体对准画面中心。",
        during = "保持睁眼，自然站立。如站立不稳或不适，请立即停止。",
    )
}
