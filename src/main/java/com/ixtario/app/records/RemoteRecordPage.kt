/*
 * Holds a status and an optional page of training record payloads with paging fields.
 */
package com.ixtario.app.records

data class RemoteRecordPage(
    val status: Int,
    val items: List<TrainingRecordPayload>? = null,
    val nextAfter: String? = null,
    val hasMore: Boolean? = null,
)
