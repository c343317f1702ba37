package com.ixtario.app.records

/**
 * Outcome of one upload; syncDecision can return each of these values.
 */
enum class SyncDecision {
    SYNCED,
    RETRY,
    AUTH_REQUIRED,
    ACCESS_DENIED,
    ACCOUNT_CHANGED,
    CONFLICT,
    REJECTED,
    PROTOCOL_ERROR,
}
