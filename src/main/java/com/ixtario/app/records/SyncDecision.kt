/*
 * Turns one upload attempt into a SyncDecision from the record owner, the signed-in user, the HTTP
 * status and the server acknowledgement. Branches are checked in order, so blank ids or a missing
 * or different user win over any status code.
 */
package com.ixtario.app.records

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

fun syncDecision(
    ownerId: String,
    currentUserId: String?,
    recordId: String,
    httpStatus: Int?,
    ackId: String?,
    ackStatus: String?,
): SyncDecision = when {
    ownerId.isBlank() || recordId.isBlank() -> SyncDecision.PROTOCOL_ERROR
    currentUserId.isNullOrBlank() -> SyncDecision.AUTH_REQUIRED
    ownerId != currentUserId -> SyncDecision.ACCOUNT_CHANGED
    // A null status, 408, 429 or any 5xx gives RETRY before the specific client-error codes are
    // checked.
    httpStatus == null || httpStatus == 408 || httpStatus == 429 || httpStatus in 500..599 ->
        SyncDecision.RETRY
    httpStatus == 401 -> SyncDecision.AUTH_REQUIRED
    httpStatus == 403 -> SyncDecision.ACCESS_DENIED
    httpStatus == 409 -> SyncDecision.CONFLICT
    httpStatus == 400 || httpStatus == 413 || httpStatus == 415 || httpStatus == 422 ->
        SyncDecision.REJECTED
    (httpStatus == 200 || httpStatus == 201) && ackId == recordId -> when {
        httpStatus == 201 && ackStatus == "created" -> SyncDecision.SYNCED
        httpStatus == 200 && ackStatus == "existing" -> SyncDecision.SYNCED
        else -> SyncDecision.PROTOCOL_ERROR
    }
    else -> SyncDecision.PROTOCOL_ERROR
}
