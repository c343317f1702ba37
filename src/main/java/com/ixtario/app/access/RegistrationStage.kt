/*
 * Stages of a checkpoint, stored by name and parsed back with valueOf.
 */
package com.ixtario.app.access

enum class RegistrationStage {
    IDENTITY_REQUESTED,
    PROFILE_PENDING,
    CONSENT_PENDING,
    ACTIVATION_PENDING,
    ACCESS_PENDING,
    HALTED
}
