/*
 * Holds one code registration request. Each instance generates a random UUID key, so a resent
 * object keeps its key but a new object gets a new one.
 */
package com.ixtario.app.access

import java.util.UUID

class CodeRegistrationAttempt(
  val code: String,
  val username: String,
  internal val password: String,
  val displayName: String,
  internal val securityCode: String? = null,
  internal val profile: SharedRegistrationProfile? = null,
  internal val consent: SharedRegistrationConsent? = null,
) { val idempotencyKey: String = UUID.randomUUID().toString() }
