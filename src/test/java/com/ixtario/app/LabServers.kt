package com.ixtario.app

import java.io.File
import java.net.Socket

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

    private fun listening(): Boolean = try {
        Socket("127.0.0.1", 55440).use { true }
    } catch (_: Exception) {
        false
    }
}
