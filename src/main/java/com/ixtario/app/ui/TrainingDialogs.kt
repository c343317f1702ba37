/*
 * Builds the modal dialogs shown after a training session, all drawn through one shared frame.
 * TrainingDialog opens a platform dialog, blurs what lies behind it on newer Android, caps its
 * size to the screen and hands its content to TrainingDialogBody's padded column. The completion
 * dialog shows time, score, count and save status from values its caller passes in, and it reports
 * taps only through onBack and onSave. The report dialog splits a report string into titled
 * sections and shows loading, error and completeness notes above them.
 */
package com.ixtario.app.ui

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.ixtario.app.records.isCompleteTrainingReport
import com.ixtario.app.records.trainingReportSections
import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.ExerciseCoaching
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.trainingCountText

/**
 * A tap outside the dialog never closes it, so only the system back action reaches onDismiss. The
 * platform default width is turned off so that the Surface's own width limits decide the size.
 */
@Composable
internal fun TrainingDialog(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Inside a Compose Dialog the content view's parent supplies the dialog window; if the
        // cast fails the window is null and every blur step is skipped.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Keyed on the window, so a new window reruns the setup and the previous window loses its
        // blur flag in onDispose.
        DisposableEffect(dialogWindow) {
            // Blur the content behind the dialog on Android 12 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dialogWindow?.apply {
                    addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                    // The attributes are reassigned, not only mutated, so the window picks up the
                    // changed radius; blurBehindRadius exists only from API 31, hence the SDK
                    // check around it.
                    attributes = attributes.apply { blurBehindRadius = 24 }
                }
            }
            onDispose {
                // Runs at every SDK level when the dialog leaves composition or the window key
                // changes.
                dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            }
        }
        // Leaves 48dp of screen height free but never drops below 160dp: a 640dp screen gives
        // 592dp, while a 180dp screen gives 132, raised to 160.
        val maxHeight = (LocalConfiguration.current.screenHeightDp - 48).coerceAtLeast(160)
        // The width is 94% of the space but at most 640dp, so a 400dp window gets 376dp and a
        // 1000dp window gets 640dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth(0.94f)
                .heightIn(max = maxHeight.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
            border = BorderStroke(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.8f),
            ),
            tonalElevation = 2.dp,
        ) {
            TrainingDialogBody(content = content)
        }
    }
}

/**
 * A non-null definition switches to a variant that labels the time differently and drops the score
 * column and the timing disclaimer.
 */
@Composable
internal fun TrainingCompletionDialog(
    result: TrainingCompletion,
    saving: Boolean,
    saved: Boolean,
    foreground: Boolean,
    message: String?,
    onBack: () -> Unit,
    onSave: () -> Unit,
    definition: ExerciseDefinition? = null,
) {
    TrainingDialog(onDismiss = onBack) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    text = "完成本次跟练",
                    modifier = Modifier.testTag("exercise-result"),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The name falls back from the given definition to a catalog lookup, and then to
                // the raw exercise id.
                Text(
                    text = definition?.name
                        ?: ExerciseCatalog.find(result.exerciseId)?.name
                        ?: result.exerciseId,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // The same fallback chooses the ending text; when no exercise is found a fixed closing
        // line is shown.
        val exercise = definition ?: ExerciseCatalog.find(result.exerciseId)
        // weight with fill = false lets this column shrink to its content but take at most the
        // height left over, scrolling beyond that, so the header and button row stay visible on
        // short screens.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = exercise?.let(ExerciseCoaching::ending)
                    ?: "谢谢您的坚持，休息一下吧。",
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (definition != null) "跟练时长" else "本次用时",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Integer division drops the remainder: 61_999 ms shows as 61.
                    Text(
                        text = "${result.elapsedMs / 1_000} 秒",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                if (definition == null) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = "提示评分",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // A null metrics or a null score both show the unscored text.
                        Text(
                            text = result.metrics?.score?.let { "$it 分" }
                                ?: "未评分",
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                }
            }
            // A counting note from the result takes priority over the count text built from the
            // exercise id and reps.
            Text(
                text = result.countingNote
                    ?: trainingCountText(result.exerciseId, result.reps),
                style = MaterialTheme.typography.bodyLarge,
            )
            if (definition == null) {
                Text(
                    text = "用时含准备与休息，不含暂停。提示评分不是医疗评估。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            HorizontalDivider()
            // A caller's message replaces any status derived from the flags; saving outranks saved
            // when both are true.
            Text(
                text = message ?: when {
                    saving -> "正在保存，请稍候。"
                    saved -> "保存成功。"
                    else -> "结果尚未保存。"
                },
                modifier = Modifier.testTag("exercise-save-status"),
                color = if (message != null && !saved) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled while a save is running; the system back action still goes to onBack
            // through TrainingDialog.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp),
                enabled = !saving,
            ) { Text(AppText.BACK) }
            // Saving is blocked during a save, after a success, or while the app is not in the
            // foreground; once a message is set and none of these hold, the button is enabled
            // again for a retry.
            val attemptLockout = saving || saved || !foreground
            Button(
                onClick = onSave,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .testTag("exercise-save"),
                enabled = !attemptLockout,
            ) {
                SaveButtonLabel(saving, saved, message)
            }
        }
    }
}

/**
 * A null report yields no sections; busy, error and report are checked independently, so several
 * of them can show at once.
 */
@Composable
internal fun TrainingReportDialog(
    exerciseName: String,
    report: String?,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
) {
    // Keyed on the report string, so parsing reruns only when the text changes, not on every
    // recomposition.
    val sections = remember(report) { report?.let(::trainingReportSections).orEmpty() }
    // Recomputed on each recomposition from the remembered sections.
    val complete = isCompleteTrainingReport(sections)
    TrainingDialog(onDismiss = onDismiss) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = "本次练习报告",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    exerciseName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, AppText.CLOSE)
            }
        }
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .testTag("training-report-content"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text("正在根据本次记录生成反馈，请稍候。")
            }
            if (error != null) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Shown only when a report exists but its sections do not form a complete report; a
            // null report shows nothing here.
            if (report != null && !complete) {
                Text(
                    text = "当前仅有简要反馈，尚未生成完整报告。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A divider goes between sections but not before the first; a missing title or blank
            // text is skipped, so a section can render as a bare divider.
            sections.forEachIndexed { index, section ->
                if (index > 0) HorizontalDivider()
                section.title?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                if (section.text.isNotBlank()) {
                    Text(
                        text = section.text,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        // The AI footnote needs a report, no error and no load in progress; any other combination
        // shows the general notice.
        Text(
            text = if (report != null && error == null && !busy) {
                "AI 根据已保存记录生成，仅供练习参考，不替代专业评估。"
            } else {
                "报告仅供练习参考，不替代专业评估。"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Does the same as the header's close icon; both call onDismiss.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
        ) { Text(AppText.CLOSE) }
    }
}

/**
 * Texts shared by the dialogs' buttons.
 */
internal object AppText {
    const val BACK = "返回"
    const val CLOSE = "关闭"
}

/**
 * The content lambda runs in this Column's ColumnScope, which is what lets the dialogs use weight
 * and align on their children.
 */
@Composable
internal fun TrainingDialogBody(content: @Composable ColumnScope.() -> Unit) {
    // The dialog's sections stack with even spacing inside the surface's padding.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

/**
 * The save button names what a tap does now: nothing while saving or once saved, and a retry once
 * a message reports a failed or stopped save.
 */
@Composable
internal fun SaveButtonLabel(saving: Boolean, saved: Boolean, message: String?) {
    // The order of checks decides the label: saving beats saved, and saved beats a message, so
    // saved = true with a message still reads as saved.
    Text(
        when {
            saving -> "正在保存…"
            saved -> "已保存"
            message != null -> "重新保存"
            else -> "保存记录"
        },
    )
}
