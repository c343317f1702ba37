/*
 * entryDestination sends DRAFT to PLAN_REQUIRED, NEEDS_REVIEW to PLAN_REVIEW and READY to TODAY.
 */
package com.ixtario.app.onboarding

enum class PlanStatus { DRAFT, NEEDS_REVIEW, READY }
