package io.heap.gradle.util.specs.cache

import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import java.security.MessageDigest

/**
 * Writes the specs' binary form to `build/heap/specs/<sha-256>.pb`, where the specs service reads
 * it back. The name comes from the content, so the modules' files never clash.
 */
fun InstrumentationSpecsContainer.toGradle(project: Project): RegularFile {
    val bytes = instrumentationSpecs.toByteArray()
    val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    val cacheFile = project.layout.buildDirectory.file("heap/specs/$hash.pb").get()
    cacheFile.asFile.parentFile.mkdirs()
    cacheFile.asFile.writeBytes(bytes)
    return cacheFile
}
