package io.heap.gradle

import com.android.build.api.component.impl.ComponentImpl
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler
import io.heap.gradle.util.specs.PbtxtFileProvider
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.Opcodes
import java.io.File
import java.nio.file.Files
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess

/*
 * Plays the host's part for the Heap plugin: Gradle's ProjectBuilder with the real AGP builds an
 * Android application project that depends on a test-made view autocapture AAR, and AGP's own
 * instrumentation manager runs the inspectors that the plugin registered. Tests use the same
 * functions.
 */

const val VIEW_AUTOCAPTURE = "io.heap.autocapture:heap-autocapture-view:1.0.0"

/** Publishes [coordinate] as an AAR holding [specs] (no specs file when null) in the file Maven repository [repo]. */
fun publishAar(repo: File, specs: String?, coordinate: String = VIEW_AUTOCAPTURE) {
    val (group, name, version) = coordinate.split(':')
    val dir = File(repo, "${group.replace('.', '/')}/$name/$version").apply { mkdirs() }
    File(dir, "$name-$version.pom").writeText(
        """<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$name</artifactId>""" +
            """<version>$version</version><packaging>aar</packaging></project>"""
    )
    ZipOutputStream(File(dir, "$name-$version.aar").outputStream()).use { aar ->
        aar.putNextEntry(ZipEntry("AndroidManifest.xml"))
        aar.write("<manifest package=\"${group}.$name\"/>".toByteArray())
        if (specs != null) {
            aar.putNextEntry(ZipEntry(PbtxtFileProvider.INSTRUMENTATION_SPECS_FILE_NAME))
            aar.write(specs.toByteArray())
        }
    }
}

/**
 * An Android application project in [dir] (release minified) that depends on [dependencies] from
 * the repository [repo], with the Heap plugin applied. [configure] runs before the project is
 * evaluated; then `releaseRuntimeClasspath` is resolved. Returns the project and its release
 * variant.
 */
fun androidProject(
    dir: File,
    repo: File,
    dependencies: List<Any> = listOf(VIEW_AUTOCAPTURE),
    parent: Project? = null,
    configure: (Project) -> Unit = {}
): Pair<Project, Variant> {
    val project = ProjectBuilder.builder().withProjectDir(dir).withName("app").apply {
        if (parent != null) withParent(parent)
    }.build()
    project.pluginManager.apply("com.android.application")
    project.extensions.getByType(ApplicationExtension::class.java).apply {
        namespace = "com.example.app"
        compileSdk = 33
        buildTypes.getByName("release").isMinifyEnabled = true
    }
    project.repositories.maven { it.url = repo.toURI() }
    dependencies.forEach { project.dependencies.add("implementation", it) }
    project.pluginManager.apply("io.heap.gradle")
    val variants = mutableMapOf<String, Variant>()
    project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variants[it.name] = it }
    configure(project)
    (project as ProjectInternal).evaluate()
    project.configurations.getByName("releaseRuntimeClasspath").incoming.resolutionResult.root
    return project to variants.getValue("release")
}

/** Has AGP run the inspectors registered for [variant] over [classesDir] into [outDir]; returns them. */
fun instrument(project: Project, variant: Variant, classesDir: File, outDir: File): List<AsmClassVisitorFactory<*>> {
    val creationConfig = (variant as ComponentImpl<*>).instrumentationCreationConfig!!
    creationConfig.configureAndLockAsmClassesVisitors(project.objects)
    val visitors = creationConfig.registeredProjectClassesVisitors
    AsmInstrumentationManager(
        visitors,
        Opcodes.ASM9,
        ClassesHierarchyResolver.Builder(ClassesDataCache()).addProjectSources(classesDir).build(),
        InstrumentationIssueHandler(),
        creationConfig.asmFramesComputationMode,
        emptySet(),
        emptyList()
    ).use { it.instrumentClassesFromDirectoryToDirectory(classesDir, outDir) }
    return visitors
}

/**
 * Puts [mapping] and [resourceJar] where the release variant's R8 and resource merging would
 * leave them, and runs packageRelease's first action (the plugin's). Returns the rewritten jar.
 */
fun packageRelease(project: Project, mapping: File, resourceJar: File): File {
    mapping.copyTo(project.layout.buildDirectory.file("outputs/mapping/release/mapping.txt").get().asFile, true)
    val jar = resourceJar.copyTo(
        project.layout.buildDirectory.file("intermediates/merged_java_res/release/base.jar").get().asFile, true
    )
    val task = project.tasks.getByName("packageRelease")
    task.actions.first().execute(task)
    return jar
}

/** SPECS CLASSES OUT [MAPPING RESOURCE_JAR]: instruments the classes with the specs (and writes the class mappings). */
fun main(args: Array<String>) {
    if (args.size != 3 && args.size != 5) {
        System.err.println("Usage: SPECS CLASSES OUT [MAPPING RESOURCE_JAR]")
        exitProcess(2)
    }
    val run = runCatching {
        val work = Files.createTempDirectory("heap-run").toFile()
        publishAar(File(work, "repo"), File(args[0]).readText())
        val (project, variant) = androidProject(File(work, "app"), File(work, "repo"))
        val out = File(args[2])
        instrument(project, variant, File(args[1]), out)
        out.walkTopDown().filter { it.isFile }.forEach { println("Wrote $it") }
        // Gradle closes the build services when the build ends; the transform data ones log a summary.
        project.gradle.sharedServices.registrations.filter { it.name.startsWith("heap") }.forEach { (it.service.get() as? AutoCloseable)?.close() }
        if (args.size == 5) {
            val jar = packageRelease(project, File(args[3]), File(args[4])).copyTo(File(out, File(args[4]).name), true)
            println("Wrote $jar:")
            JarFile(jar).use { j -> j.entries().asSequence().forEach { println("  ${it.name}") } }
        }
    }
    run.exceptionOrNull()?.printStackTrace()
    // Gradle leaves a non-daemon thread running.
    exitProcess(if (run.isSuccess) 0 else 1)
}
