/*
 * Bundles assigned lessons, history records and an error with callbacks that decide whether a
 * lesson may start and start it.
 */
package com.ixtario.app.ui

import com.ixtario.app.records.AssignedLesson
import com.ixtario.app.records.GuidedHistoryItem

data class AssignedContent(
    val lessons: List<AssignedLesson>,
    val records: List<GuidedHistoryItem>,
    val canStart: (AssignedLesson) -> Boolean,
    val start: (AssignedLesson) -> Unit,
    val error: String?,
)
