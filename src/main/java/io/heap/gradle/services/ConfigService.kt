package io.heap.gradle.services

import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.config.HeapVariantDslExtension
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Tells the class inspectors of one variant whether the Heap instrumentor is on.
 */
abstract class ConfigService : BuildService<ConfigService.Parameters> {
    interface Parameters : BuildServiceParameters {
        val projectExtension: Property<HeapConfigExtension>

        /** Unset when the variant has no heap DSL extension. */
        val variantExtensions: Property<HeapVariantDslExtension>
    }

    /** The variant's setting, else the project block's; on when neither is set. */
    val isInstrumentationEnabled: Boolean
        get() = parameters.variantExtensions.orNull?.enabled
            ?: parameters.projectExtension.get().enabled.orNull
            ?: true
}
