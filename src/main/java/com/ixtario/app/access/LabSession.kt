/*
 * Carries a signed-in user's session: tokens visible only inside the module, the user id and role,
 * an expiry instant, and optional profile fields that default to null.
 */
package com.ixtario.app.access

import java.time.Instant

class LabSession(
    internal val accessToken: String,
    internal val refreshToken: String,
    val userId: String,
    val role: String,
    val expiresAt: Instant,
    val username: String? = null,
    val displayName: String? = null,
    val registeredAt: Instant? = null,
    val age: Int? = null,
    val gender: String? = null,
    val educationYears: Int? = null
)
