package io.heap.gradle.util

import org.gradle.api.logging.Logging

/**
 * The Heap plugin's logger. Messages go through Gradle's logging; everything but errors is
 * logged at lifecycle so that it shows without `--info`.
 */
object HeapLogger {
    var logLevel = LogLevel.INFO

    private val logger = Logging.getLogger(HeapLogger::class.java)

    fun error(message: String) = log(LogLevel.ERROR, message)

    fun info(message: String) = log(LogLevel.INFO, message)

    fun debug(message: String) = log(LogLevel.DEBUG, message)

    private fun log(level: LogLevel, message: String) {
        if (logLevel == LogLevel.NONE || level > logLevel) {
            return
        }
        if (level == LogLevel.ERROR) logger.error("Heap: $message") else logger.lifecycle("Heap: $message")
    }
}
