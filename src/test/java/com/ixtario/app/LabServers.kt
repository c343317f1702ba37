package com.ixtario.app

import android.content.Context
import java.io.File
import java.net.Socket
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment

/**
 * Starts stubs/lab_server.py (the local replacements of the lab access, speech and records
 * services) once per test JVM, unless something already listens on its ports, and stops it when
 * the JVM exits.
 */
object LabServers {
    @Synchronized
    fun ensureRunning() {
        if (listening()) return
        val log = File("target/lab_server.log")
        val server = ProcessBuilder("python3", File("stubs/lab_server.py").absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(100) {
            if (listening()) return
            Thread.sleep(100)
        }
        error("lab server did not start: ${log.readText()}")
    }

    /**
     * An outer rule for a test that does not expect the update offer: before the activity starts,
     * the automatic update check is marked as done just now, so the offer of the update replacement
     * does not cover the pages.
     */
    val updateCheckedNow = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                RuntimeEnvironment.getApplication().getSharedPreferences("app_update", Context.MODE_PRIVATE)
                    .edit().putLong("checked_at", System.currentTimeMillis()).commit()
                base.evaluate()
            }
        }
    }

    private fun listening(): Boolean = try {
        Socket("127.0.0.1", 55440).use { true }
    } catch (_: Exception) {
        false
    }
}
