/*
 * Finds the SDK module's AAR among the resolved artifacts by group and module name, ignoring the
 * version, and reads the specs entry from the root of the archive.
 */
package io.heap.gradle.util.specs

import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult
import java.io.File
import java.util.zip.ZipFile

/**
 * Specs shipped inside the resolved AAR of the module [group]:[name].
 */
class AarPbtxtFileProvider(
    artifacts: Set<ResolvedArtifactResult>,
    group: String,
    name: String
) : PbtxtFileProvider<File>() {
    /**
     * Null when no module artifact matches; loadInstrumentationSpecs then logs an error and uses
     * empty specs.
     */
    override val pbtxtFileProvider: File? = artifacts.firstOrNull {
        val id = it.id.componentIdentifier
        id is ModuleComponentIdentifier && id.group == group && id.module == name
    }?.file

    override fun readPbtxt(source: File): String? = ZipFile(source).use { aar ->
        aar.getEntry(INSTRUMENTATION_SPECS_FILE_NAME)?.let { entry ->
            aar.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }
        }
    }
}
