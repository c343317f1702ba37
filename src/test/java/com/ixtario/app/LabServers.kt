package com.ixtario.app

import java.io.File
import java.net.Socket

/**
 * Starts stubs/lab_server.py (the local replacements of the lab access, speech and records
 * services) once per test JVM, unless something already listens on its ports, and stops it when
 * the JVM exits.
 */
object LabServers {
    private var process: Process? = null

    @Synchronized
    fun ensureRunning() {
        if (listening()) return
        val server = ProcessBuilder("python3", File("stubs/lab_server.py").absolutePath)
            .redirectErrorStream(true)
            .start()
        // The server prints one line when all three ports are open.
        val ready = server.inputStream.bufferedReader().readLine()
        check(ready != null && ready.contains("ready")) { "lab server did not start: $ready" }
        process = server
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
    }

    private fun listening(): Boolean = try {
        Socket("127.0.0.1", 55440).use { true }
    } catch (_: Exception) {
        false
    }
}
