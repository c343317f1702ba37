/*
 * Small shared composables used across the pages: a page header, a tall primary button, a back
 * button, a section title and an empty-category note. Headers and section titles carry heading
 * semantics, so accessibility services can move between them.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Title line at the top of a bottom-bar page.
 */
@Composable
fun MotionPageHeader(title: String) {
    // The 24 dp side padding lines the title up with the 24 dp content padding of the page lists.
    Text(
        title,
        style = MaterialTheme.typography.headlineMedium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .semantics { heading() },
    )
}

/**
 * The main action of a screen; the 56 dp minimum height keeps it a large touch target.
 */
@Composable
fun MotionPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun MotionBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        // The icon has no visible text, so contentDescription gives it a spoken label; the
        // auto-mirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

@Composable
fun CategoryTitle(label: String) {
    // Only horizontal padding is set; the vertical gaps come from the spacing of the list it sits
    // in.
    Text(
        label,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier
            .padding(horizontal = 24.dp)
            .semantics { heading() },
    )
}

@Composable
fun EmptyCategoryNotice() {
    // Secondary colour and the same 24 dp inset as CategoryTitle, so it reads as a note under that
    // title.
    Text(
        "该分类暂无动作",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}
