/*
 * Pairs an owner and plan identifier with a raw JSON payload.
 */
package com.ixtario.app.records

data class StoredPracticeContext(
    val ownerId: String,
    val planId: String,
    val json: String,
)
