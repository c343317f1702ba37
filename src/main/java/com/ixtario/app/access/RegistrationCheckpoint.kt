/*
 * Stores the progress of one code registration, identified by hashed username and code. A new
 * checkpoint starts at IDENTITY_REQUESTED with zero activation attempts.
 */
package com.ixtario.app.access

data class RegistrationCheckpoint(
    val usernameHash: String,
    val codeHash: String,
    val codeId: String,
    val releaseMode: String,
    val durationDays: Int,
    val ownerId: String? = null,
    val stage: RegistrationStage = RegistrationStage.IDENTITY_REQUESTED,
    val activationAttempts: Int = 0,
    val consentWrite: MotionConsentWrite? = null,
    val failure: String? = null,
)
