package io.heap.gradle.util.specs

import com.google.protobuf.TextFormat
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger

/**
 * Loads an SDK module's instrumentation specs (protobuf text) from where they were found.
 *
 * @param T what holds the specs
 */
abstract class PbtxtFileProvider<T> {
    companion object {
        const val INSTRUMENTATION_SPECS_FILE_NAME = "instrumentation_specs.pbtxt"
    }

    /** Where the specs come from; null when nothing was found. */
    abstract val pbtxtFileProvider: T?

    /** The specs text held by [source], or null when it holds none. */
    protected abstract fun readPbtxt(source: T): String?

    fun loadInstrumentationSpecs(): InstrumentationSpecs {
        val source = pbtxtFileProvider
        val pbtxt = source?.let { readPbtxt(it) }
        if (pbtxt == null) {
            HeapLogger.error("No $INSTRUMENTATION_SPECS_FILE_NAME found in ${source ?: "the resolved dependency"}. Nothing will be instrumented for it.")
            return InstrumentationSpecs.getDefaultInstance()
        }
        return try {
            TextFormat.parse(pbtxt, InstrumentationSpecs::class.java)
        } catch (ex: TextFormat.ParseException) {
            throw HeapGradleException("Unable to parse the instrumentation specs in $source: ${ex.message}")
        }
    }
}
