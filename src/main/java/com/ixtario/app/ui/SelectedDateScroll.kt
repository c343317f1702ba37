package com.ixtario.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Selects the date and scrolls to it only when it is not already visible
internal suspend fun scrollToSelectedDate(
    selected: LocalDate,
    dateScroll: LazyListState,
    dates: List<LocalDate>,
    selectedIso: MutableState<String>,
) {
        selectedIso.value = selected.toString()
        val layout = dateScroll.layoutInfo
        val index = dates.indexOf(selected)
        // A date missing from the list gives index -1, which no visible item matches, so it
        // scrolls to item 0.
        if (layout.visibleItemsInfo.none { it.index == index }) dateScroll.scrollToItem(maxOf(dates.indexOf(selected), 0))
}
