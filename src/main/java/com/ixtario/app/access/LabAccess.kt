/*
 * Immutable outcome of an access check, with optional timing and source details.
 */
package com.ixtario.app.access

data class LabAccess(
  val allowed: Boolean,
  val reason: String,
  val effectiveUntil: String?,
  val startedAt: String?,
  val sourceType: String?,
  val registrationChannel: String?,
)
