/*
 * Lists every training gate that balanceGate can return.
 */
package com.ixtario.app.onboarding

enum class BalanceGate {
    SITTING_REQUIRED,
    STANDING_REQUIRED,
    REVIEW_REQUIRED,
    NO_TRAINING,
    SEATED_ONLY,
    SEATED_AND_STANDING,
}
