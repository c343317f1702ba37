package com.ixtario.app.records

/**
 * Outcome of storing a record: created, already present, or conflicting content.
 */
enum class StoreResult {
    CREATED,
    EXISTING,
    CONFLICT,
}
