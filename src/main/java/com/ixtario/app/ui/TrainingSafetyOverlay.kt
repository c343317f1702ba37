/*
 * Wraps screen content in a blocking safety-consent layer. While visible is true, the content
 * stays composed but is blurred on API 31 and above and hidden from accessibility, and a
 * full-screen dialog shows safety notices above it. The notices and the consent wording depend on
 * whether an exercise is given and whether its contentGuide is null or has a cycle. The start
 * button needs the consent row to be checked and then calls onConfirm once; the cancel button and
 * dialog dismissal call onCancel. The overlay never hides itself, so the caller sets visible to
 * false in response to these callbacks.
 */
package com.ixtario.app.ui

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.ExercisePosture

/**
 * 全屏阻断的训练安全确认层。
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TrainingSafetyOverlay(
    visible: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    exercise: ExerciseDefinition? = null,
    content: @Composable () -> Unit
) {
    // Modifier.blur only takes effect from Android 12 (API 31, VERSION_CODES.S). The same flag
    // also decides whether the dialog surface below is translucent or opaque.
    val supportsBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    Box(modifier = modifier.fillMaxSize()) {
        // The wrapped content stays composed while the overlay shows, so its state is kept; only
        // its semantics and drawing change.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (visible) {
                        // Clearing semantics with an empty block hides the covered content from
                        // screen readers and tests while the consent dialog is up.
                        Modifier
                            .clearAndSetSemantics { }
                            .then(if (supportsBlur) Modifier.blur(18.dp) else Modifier)
                    } else Modifier
                )
        ) {
            content()
        }

        if (visible) {
            // Both flags are remembered inside the visible branch, so hiding the overlay drops
            // them and the next showing starts unchecked and unsubmitted.
            var acknowledged by remember { mutableStateOf(false) }
            // Once onConfirm has run, submitted stays true and keeps the start button disabled
            // until the overlay is hidden.
            var submitted by remember { mutableStateOf(false) }
            // usePlatformDefaultWidth=false lets the dialog span the full width, and
            // decorFitsSystemWindows=false lets it draw behind the system bars, which is why the
            // content below applies safeDrawingPadding. onDismissRequest, for example on back
            // press, routes to onCancel.
            Dialog(
                onDismissRequest = onCancel,
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                )
            ) {
                // The dialog's window is reached through the parent of the composed view. If that
                // parent is not a DialogWindowProvider the result is null and the dim changes
                // below are skipped.
                val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
                // Runs after every successful composition. Removing the platform dim leaves the
                // blurred content and the translucent surface as the only backdrop.
                SideEffect {
                    dialogWindow?.setDimAmount(0f)
                    dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }
                // testTagsAsResourceId exposes the testTag values below as resource ids to UI
                // Automator tests. At alpha 0.75 the blurred content shows through; without blur
                // the surface is opaque, so unblurred content stays hidden.
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { testTagsAsResourceId = true },
                    color = MaterialTheme.colorScheme.surface.copy(
                        alpha = if (supportsBlur) 0.75f else 1f
                    )
                ) {
                    // The window is edge to edge, so safeDrawingPadding keeps text and buttons
                    // clear of the status bar, the navigation bar and cutouts.
                    BoxWithConstraints(
                        Modifier.fillMaxSize().safeDrawingPadding()
                    ) {
                        // A 800×400 dp area gives true, which means wider horizontal padding and
                        // side-by-side buttons. A 400×800 dp area gives false, so the buttons are
                        // stacked.
                        val wideLayout = maxWidth > maxHeight
                        // Because widthIn comes before fillMaxWidth, the fill is capped. On a 1000
                        // dp wide screen the column is 720 dp and centered at the top; on a 360 dp
                        // screen it takes all 360 dp.
                        Column(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .widthIn(max = 720.dp)
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(horizontal = if (wideLayout) 32.dp else 24.dp)
                        ) {
                            // weight(1f) gives the scrolling notices only the height left after
                            // the button column. This bounds the scroll area and keeps the consent
                            // row and buttons pinned at the bottom however long the text is.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .verticalScroll(rememberScrollState())
                                    .padding(top = 24.dp, bottom = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                // Marked as a heading so screen readers can jump straight to it.
                                Text(
                                    if (exercise == null) "训练前安全须知"
                                    else "${exercise.name} · 准备与安全",
                                    modifier = Modifier.semantics { heading() },
                                    style = MaterialTheme.typography.headlineSmall
                                )
                                Text(
                                    "请先阅读以下提示，再决定是否继续。",
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // Exercise-specific notices appear only when an exercise is
                                // passed; the general notices below are always shown.
                                exercise?.let { ex ->
                                    SafetyNotice("动作准备", ex.steps)
                                    // Each precaution string becomes its own untitled paragraph.
                                    ex.precautions.forEach { item ->
                                        Text(
                                            item,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                    }
                                    // The consent text below uses the same condition. A null
                                    // contentGuide, or one whose cycle is non-null, gets the
                                    // camera and privacy notice; otherwise the camera-free
                                    // follow-along notice is shown. Change both places together so
                                    // the notice matches what the user agrees to.
                                    if (ex.contentGuide == null || ex.contentGuide.cycle != null) {
                                        SafetyNotice(
                                            "相机与隐私",
                                            "开始训练后同时播放示范和采集动作，默认显示剪影。" +
                                                "相机画面仅在设备内存处理，不保存原始影像。"
                                        )
                                    } else {
                                        SafetyNotice(
                                            "本次跟练",
                                            "跟随示范和语音练习，不开启相机。")
                                    }
                                }
                                SafetyNotice(
                                    "留出活动空间",
                                    "确认周围没有障碍物，座椅稳固，设备放置稳定。"
                                )
                                SafetyNotice(
                                    "以自身感受为准",
                                    "动作缓慢进行，不勉强达到示意图中的幅度。" +
                                        "如有疼痛、头晕或其他不适，请立即停止。"
                                )
                                // Only the generic gate, shown without an exercise, warns that
                                // account, authorization and first assessment checks still follow.
                                if (exercise == null) {
                                    SafetyNotice(
                                        "先完成必要评估",
                                        "继续后仍需完成账号、授权和首次评估检查；" +
                                            "确认须知不代表已满足训练条件。"
                                    )
                                }
                                Text(
                                    "本应用为非医疗测试版，不替代专业诊断或治疗建议。",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // The whole row is the toggle target, with checkbox role and at
                                // least 48 dp height, so tapping the text also flips acknowledged.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 48.dp)
                                        .testTag("training-safety-consent")
                                        .toggleable(
                                            value = acknowledged,
                                            role = Role.Checkbox,
                                            onValueChange = { acknowledged = it }
                                        )
                                        .padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // With onCheckedChange set to null the Checkbox only displays
                                    // state. The row's toggleable handles input, so there are no
                                    // two nested click targets.
                                    Checkbox(checked = acknowledged, onCheckedChange = null)
                                    // Used as an expression, this when must cover every
                                    // ExercisePosture, so adding a constant fails to compile until
                                    // a label is added here. A null posture, as when no exercise
                                    // is given, yields an empty string.
                                    val postureText = when (exercise?.posture) {
                                        ExercisePosture.SEATED -> "坐位"
                                        ExercisePosture.STANDING -> "站立"
                                        ExercisePosture.SUPINE -> "仰卧"
                                        ExercisePosture.PRONE -> "俯卧"
                                        ExercisePosture.SIDE_LYING -> "侧卧"
                                        null -> ""
                                    }
                                    // There are three wordings: a generic one without an exercise,
                                    // a posture-plus-camera consent under the same condition as
                                    // the notice above, and a posture-plus-follow-along consent
                                    // otherwise.
                                    val consentText = if (exercise == null) {
                                        "我已阅读安全须知，理解不适时应立即停止。"
                                    } else if (exercise.contentGuide == null ||
                                        exercise.contentGuide.cycle != null) {
                                        "我已按" + postureText +
                                            "要求摆位且感觉舒适，已阅读以上提示，" +
                                            "同意本次播放与相机采集；不适立即停止。"
                                    } else {
                                        "我已按" + postureText +
                                            "要求摆位且感觉舒适，同意开始本次跟练；不适立即停止。"
                                    }
                                    // weight(1f) lets the text take the rest of the row and wrap
                                    // beside the checkbox.
                                    Text(
                                        consentText,
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                                // The lambda rechecks both flags even though the button is also
                                // disabled. A second tap that arrives before recomposition still
                                // sees submitted already true, so onConfirm cannot run twice.
                                val startAction = {
                                    if (acknowledged && !submitted) {
                                        submitted = true
                                        onConfirm()
                                    }
                                }
                                // In the wide layout, cancel sits left and start right at equal
                                // widths. In the narrow layout, start comes first at full width,
                                // with cancel beneath it.
                                if (wideLayout) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        SafetyCancelButton(
                                            onClick = onCancel,
                                            modifier = Modifier.weight(1f)
                                        )
                                        // enabled mirrors the guard inside startAction, so the
                                        // disabled look and the ignored tap agree.
                                        MotionPrimaryButton(
                                            text = if (exercise == null) "确认并继续"
                                                else "同意并继续",
                                            onClick = startAction,
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("training-safety-start"),
                                            enabled = acknowledged && !submitted
                                        )
                                    }
                                } else {
                                    MotionPrimaryButton(
                                        text = if (exercise == null) "确认并继续"
                                            else "同意并继续",
                                        onClick = startAction,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .testTag("training-safety-start"),
                                        enabled = acknowledged && !submitted
                                    )
                                    SafetyCancelButton(
                                        onClick = onCancel,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A titled block used for every notice: the title is in titleMedium, and the body is in bodyLarge
 * with the muted onSurfaceVariant colour, 4 dp below it.
 */
@Composable
private fun SafetyNotice(
    title: String,
    body: String
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            body,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * An outlined cancel button with a fixed label. The 28 dp corner radius is half of the 56 dp
 * minimum height, which gives fully rounded ends at that height. Width comes from the caller's
 * modifier.
 */
@Composable
private fun SafetyCancelButton(
    onClick: () -> Unit,
    modifier: Modifier
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 56.dp),
        shape = RoundedCornerShape(28.dp)
    ) {
        Text("暂不继续")
    }
}
