/*
 * Holds a signed-in account's profile fields and derives the name to show for it.
 */
package com.ixtario.app.ui

import java.time.Instant

data class AccountOverview(
    val userId: String,
    val validUntil: String?,
    val authorization: String,
    val username: String? = null,
    val displayName: String? = null,
    val registeredAt: Instant? = null,
    val age: Int? = null,
    val gender: String? = null,
    val educationYears: Int? = null,
) {
    /**
     * Uses the first non-blank trimmed name: displayName, then username, then a fixed label. For
     * example, displayName "  " with username "u1" gives "u1".
     */
    val accountName: String
        get() = displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: username?.trim()?.takeIf { it.isNotEmpty() }
            ?: "查看账号"
}
