/*
 * Renders one day cell inside a lazy list: a weekday label, the day number in a circle that is
 * filled when the day is the selected one, and a small dot under today's date. The cell is
 * selectable with a tab role. Its click handler comes from selectedDateClick with the date and the
 * shared selectedIso state. Its accessibility description is the date formatted with dateLabel.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun LazyItemScope.DateItemContent(
    items: List<LocalDate>,
    selected: LocalDate,
    selectedIso: MutableState<String>,
    dateLabel: DateTimeFormatter,
    today: LocalDate,
    i: Int
) {
    // i must be a valid index into items, or the list lookup throws.
    val date = items[i]
    // Selection uses LocalDate equality, so only the exact same calendar day is highlighted.
    val isSel = date == selected
    Column(
        modifier = Modifier
            .widthIn(min = 48.dp)
            .selectable(
                selected = isSel,
                onClick = selectedDateClick(date, selectedIso),
                role = Role.Tab
            )
            .semantics { contentDescription = date.format(dateLabel) },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives an index
        // from 0 to 6; for example, a Wednesday (3) shows the third label.
        Text(
            text = listOf("一", "二", "三", "四", "五", "六", "日")[date.dayOfWeek.value - 1],
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The circle is primary when selected and white otherwise, and the text colour flips so it
        // stays readable.
        Surface(
            shape = CircleShape,
            color = if (isSel) MaterialTheme.colorScheme.primary else Color.White
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (isSel) Color.White else MaterialTheme.colorScheme.onSurface
            )
        }
        // Small dot that marks today's date
        Box(
            modifier = Modifier
                .size(4.dp)
                .background(
                    if (date == today) MaterialTheme.colorScheme.primary else Color.Transparent,
                    shape = CircleShape
                )
        )
    }
}
