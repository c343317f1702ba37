/*
 * Pairs a balance assessment result with its revision number in history.
 */
package com.ixtario.app.records

import com.ixtario.app.onboarding.BalanceAssessmentResult

data class AssessmentHistoryItem(val revision: Long, val result: BalanceAssessmentResult)
