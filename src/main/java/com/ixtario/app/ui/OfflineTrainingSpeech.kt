/*
 * Turns text into WAV bytes using an installed, offline Mandarin text-to-speech voice. synthesize
 * starts the engine on first use on the main thread, then picks a voice and sets the speech rate.
 * It writes the speech to a temporary cache file, waits for the callback for its own utterance,
 * and reads and checks the bytes on the IO dispatcher. close marks the instance closed and
 * releases the engine, after which synthesize fails its first check.
 */
package com.ixtario.app.ui

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class OfflineTrainingSpeech(private val context: Context) : AutoCloseable {
    private var engine: TextToSpeech? = null
    private var initialized = false
    private var closed = false

    suspend fun synthesize(text: String): ByteArray = withContext(Dispatchers.Main.immediate) {
        check(!closed)
        if (!initialized) {
            val result = CompletableDeferred<Int>()
            // An engine left by a failed start is shut down before the next one is built.
            runCatching { engine?.shutdown() }
            engine = TextToSpeech(context.applicationContext) { result.complete(it) }
            // The init callback must report SUCCESS within 4 seconds; otherwise initialized stays
            // false, so the next call builds a new engine.
            check(withTimeout(4_000L) { result.await() } == TextToSpeech.SUCCESS)
            initialized = true
        }
        val tts = checkNotNull(engine)
        // Installed, offline Mandarin voices only; zh-CN first, then by name
        val offlineVoice = tts.voices.orEmpty()
            .filter { !it.isNetworkConnectionRequired && "notInstalled" !in it.features.orEmpty() }
            .filter { isMandarinVoice(it.locale) }
            .sortedWith(compareBy<Voice> { it.locale.toLanguageTag() != "zh-CN" }.thenBy { it.name })
            .firstOrNull()
            ?: error("Offline Mandarin voice missing")
        check(tts.setVoice(offlineVoice) == TextToSpeech.SUCCESS) { "Offline Mandarin voice missing" }
        check(tts.setSpeechRate(0.9f) == TextToSpeech.SUCCESS)
        val file = File.createTempFile("motion-speech-", ".wav", context.cacheDir)
        val done = CompletableDeferred<Unit>()
        // A random utterance id lets the listener ignore callbacks that belong to other
        // utterances.
        val id = UUID.randomUUID().toString()
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) { if (utteranceId == id) done.complete(Unit) }
            @Deprecated("Required by Android")
            override fun onError(utteranceId: String?) { if (utteranceId == id) done.completeExceptionally(IllegalStateException("Native synthesis failed")) }
        })
        try {
            check(tts.synthesizeToFile(text, Bundle(), file, id) == TextToSpeech.SUCCESS)
            withTimeout(15_000L) { done.await() }
            withContext(Dispatchers.IO) {
                // The file must hold from 45 bytes up to 8,388,608 bytes (8 × 1024 × 1024), since
                // the end value of until is excluded.
                check(file.length() in 45L until 8_388_609L)
                file.readBytes().also { check(validSpeechAudio(it)) }
            }
        } finally {
            // This cleanup runs on success, timeout or failure: it detaches the listener, stops
            // the engine and deletes the temporary file.
            tts.setOnUtteranceProgressListener(null)
            runCatching { tts.stop() }
            file.delete()
        }
    }

    override fun close() {
        closed = true
        initialized = false
        runCatching { engine?.stop() }
        runCatching { engine?.shutdown() }
        engine = null
    }
}
