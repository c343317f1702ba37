/*
 * Signs in with a lab account, asks for one sentence of speech and parses the returned bytes with
 * javax.sound, so the test passes only for WAVE audio with at least one frame.
 */
package com.ixtario.app.access

import com.ixtario.app.LabServers
import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Speech from the lab replacement (espeak-ng behind stubs/lab_server.py); Robolectric for org.json. */
@RunWith(RobolectricTestRunner::class)
class AccessLabSpeechTest {
    @Before
    fun startLab() = LabServers.ensureRunning()

    @Test
    fun speechReturnsWavAudioForASentence() {
        val client = AccessLabClient()
        val session = client.passwordLogin("lab-patient", "lab-patient-pass")
        val audio = client.speech(session, "请慢慢抬起右手，再慢慢放下。")
        // getAudioFileFormat throws if the bytes are in no format it recognises, which also fails
        // the test.
        val format = AudioSystem.getAudioFileFormat(ByteArrayInputStream(audio))
        assertEquals(AudioFileFormat.Type.WAVE, format.type)
        assertTrue(format.frameLength > 0)
    }
}
