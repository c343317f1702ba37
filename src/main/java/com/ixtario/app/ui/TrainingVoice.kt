/*
 * Speaks training prompts. Each speak request is first gated by stage change, an active job, a
 * retry pause and a throttle. It then runs a main-thread coroutine that synthesizes audio locally,
 * falls back to the optional cloud synthesizer, and plays the bytes through a temporary file.
 * Every audio buffer is checked by validSpeechAudio before use. A request for a new stage cancels
 * the previous job and joins it before starting. On a non-cancellation failure, the offline engine
 * is rebuilt and speech pauses for sixty seconds.
 */
package com.ixtario.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
        val newStage = stage != lastStage
        // While a job is active, a repeat of the same stage is dropped, but a new stage goes ahead
        // and replaces the current utterance.
        if (closed || !newStage && job?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        if (now < retryAt || !throttle.allow(text, now, newStage)) return
        lastStage = stage; val previous = job
        previous?.cancel()
        job = scope.launch {
            // Joining lets the old job's finally block release its player and delete its file
            // before new playback starts.
            previous?.join()
            try {
                var provider = "本地"
                onStatus("正在准备语音")
                val synthesizeLocal: suspend (String) -> ByteArray = { phrase ->
                    try {
                        local.synthesize(phrase)
                    } catch (e: TimeoutCancellationException) {
                        // A timeout here is a CancellationException, which synthesizeLocalFirst
                        // would rethrow. Unless the job itself was cancelled, it is rewrapped so
                        // the cloud fallback still runs.
                        currentCoroutineContext().ensureActive()
                        throw IllegalStateException("Native TTS timed out", e)
                    }
                }
                // provider switches to the cloud label only when the remote lambda is actually
                // invoked, so the status names the source used.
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
                // Real cancellation propagates. Timeouts from the cloud (20 s) or playback (45 s)
                // are treated as ordinary failures.
                if (e is CancellationException &&
                    e !is TimeoutCancellationException
                ) throw e
                // A cancelled job must not reset the engine or set the pause.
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
        // After close, speak returns immediately, and cancelling the scope stops any running job.
        closed = true; scope.cancel(); local.close()
    }
}

fun isMandarinVoice(locale: Locale): Boolean =
  locale.language in setOf("zh", "cmn") && locale.country in setOf("", "CN", "TW")

// Accepts WAV (RIFF/WAVE), MP3 with an ID3 tag, or a raw MPEG frame sync header.
fun validSpeechAudio(bytes: ByteArray): Boolean {
  // The size range is 45 bytes to 8 MiB. The minimum also guarantees that indices 0 to 11 read
  // below exist.
  if (bytes.size !in 45..(8 * 1024 * 1024)) return false
  val wav = bytes.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" &&
    bytes.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WAVE"
  val id3 = bytes.copyOfRange(0, 3).toString(Charsets.US_ASCII) == "ID3"
  // An MPEG frame starts with 11 set bits, so bytes 0xFF 0xFB pass.
  val mp3 = bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xe0 == 0xe0
  return wav || id3 || mp3
}

// Falls back to the cloud synthesizer when local synthesis fails or yields invalid audio.
suspend fun synthesizeLocalFirst(
  text: String,
  local: suspend (String) -> ByteArray,
  cloud: (suspend (String) -> ByteArray)?,
): ByteArray {
  require(text.isNotBlank() && text.length <= 500)
  // A valid result returns directly. Any non-cancellation exception, including a failed check,
  // becomes the value kept as the cause.
  val localFailure: Exception = try {
    return local(text).also { check(validSpeechAudio(it)) }
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    e
  }
  currentCoroutineContext().ensureActive()
  val remote = cloud ?: throw IllegalStateException("Cloud TTS not configured", localFailure)
  return remote(text).also { check(validSpeechAudio(it)) }
}

suspend fun playTrainingSpeech(
  context: Context,
  bytes: ByteArray,
  onStarted: () -> Unit = {},
) {
  withContext(Dispatchers.Main.immediate) {
    check(validSpeechAudio(bytes))
    // MediaPlayer is given a file path, so the bytes are written to a cache file on the IO
    // dispatcher.
    val file = File.createTempFile("motion-playback-", ".audio", context.cacheDir)
    val player = MediaPlayer()
    val completed = CompletableDeferred<Unit>()
    try {
      withContext(Dispatchers.IO) { file.writeBytes(bytes) }
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      player.setDataSource(file.path)
      player.setOnPreparedListener {
        it.start()
        onStarted()
      }
      player.setOnCompletionListener { completed.complete(Unit) }
      player.setOnErrorListener { _, _, _ ->
        completed.completeExceptionally(IllegalStateException("Playback failed"))
        // Returning true marks the error handled, so the completion listener is not also invoked.
        true
      }
      player.prepareAsync()
      // If playback exceeds 45 seconds, a TimeoutCancellationException is thrown and handled in
      // speak as a failure.
      withTimeout(45_000) { completed.await() }
    } finally {
      // This block also runs on cancellation, so the player is always released and the temporary
      // file deleted.
      player.setOnPreparedListener(null)
      player.setOnCompletionListener(null)
      player.setOnErrorListener(null)
      player.release()
      file.delete()
    }
  }
}
