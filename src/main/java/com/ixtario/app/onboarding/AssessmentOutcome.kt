/*
 * Per-item assessment result; any value but COMPLETED yields NEEDS_REVIEW.
 */
package com.ixtario.app.onboarding

enum class AssessmentOutcome { COMPLETED, UNABLE, DEFERRED }
