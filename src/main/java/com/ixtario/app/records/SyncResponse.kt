/*
 * Holds an HTTP status with an optional acknowledged id and result text.
 */
package com.ixtario.app.records

data class SyncResponse(
    val status: Int,
    val id: String?,
    val result: String?,
)
