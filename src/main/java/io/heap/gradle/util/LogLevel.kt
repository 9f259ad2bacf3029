package io.heap.gradle.util

/**
 * Log levels of the Heap plugin, from quietest to most verbose. A message is printed when its
 * level is at or below [HeapLogger.logLevel].
 */
enum class LogLevel {
    NONE, ERROR, INFO, DEBUG, TRACE
}
