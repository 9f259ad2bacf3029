package io.heap.gradle.util.specs

import io.heap.gradle.util.HeapLogger
import org.gradle.api.Project
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import java.io.File

/**
 * Specs of a module that a dependency substitution or an included build replaced with a project:
 * the first specs file in that project's directory, build output skipped.
 */
class DependencySubstitutionPbtxtFileProvider(
    result: ResolvedDependencyResult,
    coordinate: String,
    project: Project
) : PbtxtFileProvider<File>() {
    override val pbtxtFileProvider: File? = (result.selected.id as? ProjectComponentIdentifier)?.let { id ->
        @Suppress("DEPRECATION")
        val includedBuild = project.gradle.includedBuilds.firstOrNull { it.name == id.build.name }
        val projectDir = if (includedBuild != null) {
            File(includedBuild.projectDir, id.projectPath.split(':').filter { it.isNotEmpty() }.joinToString("/"))
        } else {
            project.rootProject.findProject(id.projectPath)?.projectDir
        }
        HeapLogger.debug("$coordinate was replaced with project ${id.projectPath} in $projectDir.")
        projectDir?.walkTopDown()?.onEnter { it.name != "build" }
            ?.firstOrNull { it.isFile && it.name == INSTRUMENTATION_SPECS_FILE_NAME }
    }

    override fun readPbtxt(source: File): String = source.readText()
}
