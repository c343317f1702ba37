/*
 * Holds a user id, an access token and a generation counter that defaults to zero.
 */
package com.ixtario.app.records

class SyncSession(
    val userId: String,
    val token: String,
    val generation: Long = 0,
)
