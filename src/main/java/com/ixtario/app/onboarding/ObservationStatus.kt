/*
 * There are three observation states, and none of them marks a finished or passing observation.
 */
package com.ixtario.app.onboarding

enum class ObservationStatus { INCOMPLETE, INVALID, REVIEW_REQUIRED }
