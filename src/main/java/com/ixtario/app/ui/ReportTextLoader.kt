/*
 * Generates report text for a practice result on the IO dispatcher, tied to the current sync
 * session, after refreshing access and confirming the result belongs to that session's user.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.records.PracticeResult
import com.ixtario.app.records.TrainingReportClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReportTextLoader(
    private val access: AccessViewModel,
    private val cloudDeviceId: String?,
) {
    suspend fun load(result: PracticeResult): String {
        access.refreshAccess()
        val session = access.currentSyncSession()
            ?: error("请先确认登录、授权及数据处理同意")
        check(result.userId == session.userId)
        val text = withContext(Dispatchers.IO) {
            // checkNotNull fails the whole load when no cloud device id was supplied.
            TrainingReportClient().generate(result, session, checkNotNull(cloudDeviceId))
        }
        // The session must still be the very same instance after the report was generated.
        check(access.currentSyncSession() === session) { "登录状态已变化，请重试" }
        return text
    }
}
