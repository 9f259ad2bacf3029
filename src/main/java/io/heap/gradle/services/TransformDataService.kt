package io.heap.gradle.services

import io.heap.gradle.util.HeapLogger
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import java.util.concurrent.ConcurrentHashMap

/**
 * Records the methods that one SDK module's inspectors changed, and logs how many when the build
 * ends. Classes are instrumented in parallel, hence the concurrent map.
 */
abstract class TransformDataService : BuildService<BuildServiceParameters.None>, AutoCloseable {
    private val transformedMethods = ConcurrentHashMap<String, MutableSet<String>>()

    fun addTransformedMethod(className: String, methodName: String) {
        transformedMethods.computeIfAbsent(className) { ConcurrentHashMap.newKeySet() }.add(methodName)
    }

    override fun close() {
        if (transformedMethods.isNotEmpty()) {
            HeapLogger.info(
                "Instrumented ${transformedMethods.values.sumOf { it.size }} methods in ${transformedMethods.size} classes."
            )
        }
    }
}
