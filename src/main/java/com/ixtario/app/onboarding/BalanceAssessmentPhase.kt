package com.ixtario.app.onboarding

/**
 * Only COMPLETED, INVALID and UNABLE can change the stored sitting or standing result.
 */
enum class BalanceAssessmentPhase { COMPLETED, INCOMPLETE, INVALID, INTERRUPTED, UNABLE }
