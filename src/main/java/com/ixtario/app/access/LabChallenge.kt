/*
 * A challenge id with its expiry instant and a retry delay in seconds.
 */
package com.ixtario.app.access

import java.time.Instant

data class LabChallenge(val id: String, val expiresAt: Instant, val retryAfterSeconds: Int)
