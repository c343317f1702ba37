/*
 * Shows one practice record as a titled row whose button generates a feedback report through the
 * supplied suspend function and displays it in a dialog. Remembered state holds the report, the
 * busy flag, the error and the dialog's visibility. The button opens the dialog and, on first use,
 * starts generation. The dialog reads that same state, so it shows progress and results as they
 * change. A failure becomes a message chosen by its status code.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtario.app.records.PracticeResult
import com.ixtario.app.records.TrainingReportException
import com.ixtario.app.training.ExerciseCatalog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun TrainingReportRow(
    record: PracticeResult,
    generate: suspend (PracticeResult) -> String,
) {
    // This scope is tied to the composable, so leaving composition cancels a running generation.
    val scope = rememberCoroutineScope()
    var isGenerating by remember { mutableStateOf(false) }
    var reportText by remember { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    // An exercise missing from the catalog falls back to its raw id, so the row still has a title.
    val definition = ExerciseCatalog.find(record.exerciseId)
    val exerciseName = definition?.name ?: record.exerciseId

    if (showDialog) {
        TrainingReportDialog(
            exerciseName = exerciseName,
            report = reportText,
            busy = isGenerating,
            error = errorText,
            onDismiss = { showDialog = false },
        )
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(exerciseName, style = MaterialTheme.typography.titleMedium)
        errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedButton(
            onClick = {
                showDialog = true
                // Generate only once; afterwards the button just reopens the dialog.
                if (reportText == null) {
                    // This is set before launching so the button disables at once, which blocks a
                    // second concurrent generation.
                    isGenerating = true
                    // A retry starts without the previous failure's message.
                    errorText = null
                    scope.launch {
                        try {
                            reportText = generate(record)
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so the generic catch below doesn't turn it
                            // into an error message.
                            throw error
                        } catch (error: Exception) {
                            // Only a TrainingReportException carries a status; any other exception
                            // gives null and falls to the generic message.
                            val status = (error as? TrainingReportException)?.status
                            errorText = when (status) {
                                401, 403 -> "请确认登录、使用权限及数据处理同意"
                                404 -> "本次记录尚未同步，请稍后重试"
                                429 -> "请求较频繁，请稍后重试"
                                else -> "暂时无法生成报告，请稍后重试"
                            }
                        } finally {
                            // This runs after success, failure and cancellation alike; a failure
                            // leaves reportText null, so the next click retries.
                            isGenerating = false
                        }
                    }
                }
            },
            enabled = !isGenerating,
            modifier = Modifier.heightIn(min = 56.dp),
        ) {
            // The label checks busy first, then whether a report already exists.
            Text(if (isGenerating) "正在生成" else if (reportText != null) "查看反馈报告" else "生成反馈报告")
        }
        if (isGenerating) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        HorizontalDivider()
    }
}
