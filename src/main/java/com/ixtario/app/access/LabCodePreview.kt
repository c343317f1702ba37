/*
 * What a code grants: role, release mode, day count and an optional id.
 */
package com.ixtario.app.access

data class LabCodePreview(
  val role: String,
  val releaseMode: String,
  val durationDays: Int,
  val codeId: String? = null,
)
