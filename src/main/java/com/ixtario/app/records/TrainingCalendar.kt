/*
 * Lays out a fixed month grid and shifts a selected date by whole months.
 */
package com.ixtario.app.records

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

// Six Monday-first weeks; cells outside the month are null.
fun trainingCalendarDays(month: YearMonth): List<LocalDate?> {
    // A month starting on Wednesday gives 2 blanks, so cells 0 and 1 are null and cell 2 holds day
    // 1.
    val leadingBlanks = month.atDay(1).dayOfWeek.value - DayOfWeek.MONDAY.value
    return List(42) { index -> (index - leadingBlanks + 1).takeIf { it in 1..month.lengthOfMonth() }?.let(month::atDay) }
}

/**
 * plusMonths clamps to the month's end, so January 31 plus one month gives February's last day.
 */
fun moveTrainingMonth(selectedDay: LocalDate, months: Long): LocalDate =
    selectedDay.plusMonths(months)
