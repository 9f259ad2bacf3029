package io.heap.gradle.util

import org.gradle.api.GradleException

/**
 * Fails the build with a message from the Heap plugin.
 */
class HeapGradleException(message: String) : GradleException(message)
