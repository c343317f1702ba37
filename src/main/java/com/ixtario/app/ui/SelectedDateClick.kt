package com.ixtario.app.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Click handler that marks the given date as selected
internal fun selectedDateClick(
    date: LocalDate,
    selectedIso: MutableState<String>,
): () -> Unit = {
        selectedIso.value = date.toString()
}
