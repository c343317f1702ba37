package com.ixtario.app.records

/** One page of assessment history. */
data class AssessmentHistoryPage(
    val status: Int,
    val items: List<AssessmentHistoryItem>? = null,
    val nextAfter: Long? = null,
    val hasMore: Boolean? = null
)
