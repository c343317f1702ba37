/*
 * Declares the remote calls for uploading assessments and plans and for paging history, plans and
 * records; the plans and records calls return a 404 page unless overridden.
 */
package com.ixtario.app.records

import com.ixtario.app.onboarding.BalanceAssessmentResult

interface PracticeContextTransport {
    fun assessment(token: String, revision: Long, result: BalanceAssessmentResult): SyncResponse
    fun history(token: String, after: Long): AssessmentHistoryPage
    fun plan(token: String, fields: Map<String, Any>): SyncResponse
    fun plans(token: String, after: String): RemotePlanPage = RemotePlanPage(404)
    fun records(token: String, after: String): RemoteRecordPage = RemoteRecordPage(404)
}
