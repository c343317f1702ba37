/*
 * Runs the in-app update flow and exposes its progress to Compose as observable state. check()
 * asks the client for an update on the IO dispatcher, keeps it only if offerUpdate accepts it, and
 * sets available and show. download() then fetches the APK for that update into apk. The checking
 * and downloading flags block overlapping work. job holds the most recently launched coroutine, so
 * dismiss() can cancel it. Automatic checks are throttled by a stored last-check time and an
 * in-memory last-attempt time.
 */
package com.ixtario.app.update

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val client = AppUpdateClient()
    /**
     * Main.immediate keeps every state write on the main thread. SupervisorJob stops one failed
     * child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    /**
     * Stores SystemClock.elapsedRealtime() in milliseconds. It stays null until the first check in
     * this instance, and automaticCheck then passes null.
     */
    private var lastAttemptAt: Long? = null

    var available by mutableStateOf<AppUpdate?>(null)
        private set
    var downloading by mutableStateOf(false)
        private set
    var checking by mutableStateOf(false)
        private set
    var show by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var apk by mutableStateOf<File?>(null)
        private set

    // Runs a silent check when idle and the last check / last attempt make one due.
    fun automaticCheck() {
        // Skips the check while work is running or the update prompt is visible.
        if (checking || downloading || show) return
        val checkedAt = getApplication<Application>().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getLong(CHECKED_AT, 0L)
        val sinceAttemptMs = lastAttemptAt?.let { SystemClock.elapsedRealtime() - it }
        if (automaticUpdateDue(System.currentTimeMillis(), checkedAt, sinceAttemptMs)) check(false)
    }

    fun check(manual: Boolean = true) {
        if (checking || downloading) return
        // The attempt is recorded before the result is known, so failed checks also throttle
        // automatic retries.
        lastAttemptAt = SystemClock.elapsedRealtime()
        checking = true
        if (manual) message = null
        job = scope.launch {
            try {
                val update = withContext(Dispatchers.IO) { client.check() }
                // Written only after client.check() returns without throwing, even when it finds
                // no update.
                getApplication<Application>().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(CHECKED_AT, System.currentTimeMillis())
                    .apply()
                val eligible = update?.takeIf {
                    offerUpdate(it, 21L, Build.VERSION.SDK_INT)
                }
                // When the offered update differs (by equals) from the current one, the downloaded
                // file is dropped so it cannot be installed for another update.
                if (available != eligible) apk = null
                available = eligible
                show = available != null
                message = if (manual && available == null) "当前暂无可用更新" else null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Automatic checks fail silently.
                if (manual) message = "暂时无法检查更新，请稍后重试"
            } finally {
                checking = false
            }
        }
    }

    fun download() {
        if (downloading) return
        val update = available ?: return
        downloading = true
        message = null
        job = scope.launch {
            try {
                // apk is assigned only when the download succeeds.
                apk = withContext(Dispatchers.IO) { client.download(getApplication(), update) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                message = "下载或校验失败，请重试"
                apk = null
            } finally {
                downloading = false
            }
        }
    }

    fun dismiss() {
        // Cancels either a check or a download. Its finally block then resets the matching flag.
        job?.cancel()
        show = false
    }

    fun installationFailed() {
        message = "未能打开安装界面，请检查系统安装权限后重试"
    }

    override fun onCleared() {
        scope.cancel()
    }

    private companion object {
        private const val PREFERENCES = "app_update"
        private const val CHECKED_AT = "checked_at"
    }
}
