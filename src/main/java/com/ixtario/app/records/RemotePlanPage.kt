/*
 * Holds a status and an optional page of plan strings with paging fields.
 */
package com.ixtario.app.records

data class RemotePlanPage(
    val status: Int,
    val items: List<String>? = null,
    val nextAfter: String? = null,
    val hasMore: Boolean? = null,
)
