package com.ixtario.app.ui

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class TrainingVoice(
    context: Context,
    private val onStatus: (String) -> Unit,
    private val cloud: (suspend (String) -> ByteArray)? = null
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )
    private var local = OfflineTrainingSpeech(appContext)
    private val throttle = TrainingSpeechThrottle()
    private var lastStage: String? = null
    private var job: Job? = null
    private var retryAt = 0L
    private var closed = false

    fun speak(text: String, stage: String = "") {
        val cue = stage != lastStage
        // A new stage always interrupts the current speech; a repeat of the same stage is dropped
        // while speech is still running.
        if (closed || !cue && job?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        if (now < retryAt || !throttle.allow(text, now, cue)) return
        lastStage = stage; val previous = job
        previous?.cancel()
        job = scope.launch {
            // Waits for the cancelled job to finish so two jobs never use the engine or play audio
            // at once.
            previous?.join()
            try {
                var provider = "本地"
                onStatus("正在准备语音")
                val synthesizeLocal: suspend (String) -> ByteArray = { phrase ->
                    try {
                        local.synthesize(phrase)
                    } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                        // Rethrows if this job was cancelled; otherwise a timeout becomes an
                        // ordinary failure.
                        currentCoroutineContext().ensureActive()
                        throw IllegalStateException("Native TTS timed out", e)
                    }
                }
                val synthesizeCloud = cloud?.let { fallback ->
                    val remote: suspend (String) -> ByteArray = { phrase ->
                        provider = "讯飞"
                        withTimeout(20_000) { fallback(phrase) }
                    }
                    remote
                }
                val audio = synthesizeLocalFirst(text, synthesizeLocal, synthesizeCloud)
                ensureActive()
                playTrainingSpeech(appContext, audio) {
                    onStatus("${provider}语音播放中")
                }
                onStatus("${provider}语音已就绪")
            } catch (e: Exception) {
                // A timeout is also a CancellationException, so it is handled as a failure here,
                // while real cancellation is rethrown.
                if (e is CancellationException &&
                    e !is kotlinx.coroutines.TimeoutCancellationException
                ) throw e
                // A cancelled job leaves the engine and the retry window untouched.
                ensureActive()
                // Recreate the offline engine and pause speech attempts for a minute.
                local.close()
                local = OfflineTrainingSpeech(appContext)
                retryAt = SystemClock.elapsedRealtime() + 60_000
                onStatus(if (cloud == null) "本地语音不可用，讯飞后备尚未配置；请查看文字提示" else "语音暂不可用，请查看文字提示")
            }
        }
    }

    override fun close() {
        closed = true; scope.cancel(); local.close()
    }
}
