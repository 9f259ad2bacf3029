package io.heap.gradle.config

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property

/**
 * The `heap { }` block of `android`, of each build type and of each product flavor. A managed
 * type, so that Gradle can isolate it as a [io.heap.gradle.services.ConfigService] parameter.
 */
abstract class HeapConfigExtension {
    /** False turns the Heap instrumentor off for the variants this block covers. */
    abstract val enabled: Property<Boolean>

    /** A specs file that the view autocapture module's own specs give way to. */
    abstract val customSpecsFile: RegularFileProperty
}
