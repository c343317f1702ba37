/*
 * Two composables for agreeing to a legal document. The row shows a checkbox and a line of text
 * with a link to the document. Checking the box or tapping the link calls onOpen, and unchecking
 * calls onClear; the checked flag itself always comes from the caller. The dialog reads the
 * document text from the app assets and shows it in a scrolling box. If an agree callback is
 * given, the dialog only allows agreeing after the text has been scrolled to its end.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

@Composable
internal fun MotionLegalConsentRow(
    document: MotionLegalDocument,
    checked: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox never changes its own state. A tick asks the caller to open the document,
        // and removing a tick asks the caller to clear the consent.
        Checkbox(
            checked = checked,
            onCheckedChange = { nextChecked ->
                if (nextChecked) onOpen() else onClear()
            },
            modifier = Modifier.testTag("legal-check-${document.file}"),
            enabled = enabled,
        )
        Text(
            buildAnnotatedString {
                append("我已阅读并同意")
                // The document file is used as the link tag. LinkAnnotation.Clickable has no
                // enabled flag of its own, so the listener checks enabled itself.
                withLink(
                    LinkAnnotation.Clickable(
                        tag = document.file,
                        styles = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary)),
                        linkInteractionListener = { if (enabled) onOpen() },
                    ),
                ) {
                    append("《${document.title}》")
                }
                // Only the privacy document gets this extra suffix after its title.
                if (document == MotionLegalDocument.PRIVACY) {
                    append("（含评估与训练数据处理）")
                }
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
internal fun MotionLegalDialog(
    document: MotionLegalDocument,
    onAgree: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val text = remember(document) {
        context.assets
            .open("legal/${document.file}.txt")
            .bufferedReader()
            .use { it.readText() }
    }
    val scrollState = rememberScrollState()
    // This flag is reset for each document and becomes true after the first layout with a nonzero
    // height. A text shorter than 440dp cannot scroll forward, so agreeing is allowed at once.
    var documentReady by remember(document) { mutableStateOf(false) }
    // Agreeing requires the document to be laid out and scrolled to its end.
    val reachedEnd = documentReady && !scrollState.canScrollForward

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(document.title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .onSizeChanged { size ->
                        documentReady = size.height > 0
                    }
                    .verticalScroll(scrollState)
                    .testTag("legal-document-scroll"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = text, style = MaterialTheme.typography.bodyLarge)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (onAgree != null) {
                        onAgree()
                    } else {
                        onDismiss()
                    }
                },
                modifier = Modifier.testTag("legal-agree"),
                enabled = onAgree == null || reachedEnd,
            ) {
                // Without onAgree the dialog is read-only. The confirm button is then always
                // enabled and just dismisses the dialog.
                Text(if (onAgree == null) "关闭" else "同意")
            }
        },
        dismissButton = {
            if (onAgree != null) {
                // The cancel button appears only in agree mode.
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
    )
}
