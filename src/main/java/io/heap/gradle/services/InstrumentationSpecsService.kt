package io.heap.gradle.services

import io.heap.gradle.util.specs.InstrumentationSpecs
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Hands the class inspectors the specs of one SDK module.
 */
abstract class InstrumentationSpecsService : BuildService<InstrumentationSpecsService.Parameters> {
    interface Parameters : BuildServiceParameters {
        /** The cache file that `toGradle` wrote; absent when the module has no specs. */
        val instrumentationSpecsContainer: RegularFileProperty
    }

    /** The module's specs, read once from the cache file; null when it has none. */
    val instrumentationSpecsContainer: InstrumentationSpecsContainer? by lazy {
        parameters.instrumentationSpecsContainer.orNull?.let {
            InstrumentationSpecsContainer(InstrumentationSpecs.parseFrom(it.asFile.readBytes()))
        }
    }
}
