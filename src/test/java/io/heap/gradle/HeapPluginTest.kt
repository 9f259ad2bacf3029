/*
 * Tests the plugin through Gradle's ProjectBuilder and the real Android plugin. It covers applying
 * the plugin, reading the heap.logging system property, how many inspectors a variant gets, and
 * the rewrite of the release resource jar at packaging. The last two tests build projects with
 * androidProject against a file repository where publishAar has put a view autocapture AAR. They
 * then run AGP's instrumentation or the first action of packageRelease.
 */
package io.heap.gradle

import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.LogLevel
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The HeapGradleException behind the exceptions Gradle wraps it in. */
fun Throwable.heapCause() = generateSequence(this) { it.cause }.filterIsInstance<HeapGradleException>().firstOrNull()

class HeapPluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `applying to a module without the Android application plugin fails`() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        val ex = assertThrows(Exception::class.java) { project.pluginManager.apply("io.heap.gradle") }
        // Gradle wraps the plugin's exception, so heapCause walks the cause chain to find it.
        assertTrue(ex.heapCause()!!.message!!.contains("com.android.application"))
    }

    @Test
    fun `heap logging sets the log level, and an unknown value gives INFO`() {
        fun applyWith(level: String): LogLevel {
            System.setProperty("heap.logging", level)
            val project = ProjectBuilder.builder().withProjectDir(File(dir, level)).build()
            project.pluginManager.apply("com.android.application")
            project.pluginManager.apply("io.heap.gradle")
            return HeapLogger.logLevel
        }
        // HeapLogger is one object for the whole JVM, so the finally block restores both the
        // property and the level for later tests.
        try {
            assertEquals(LogLevel.NONE, applyWith("none"))
            assertEquals(LogLevel.INFO, applyWith("verbose"))
        } finally {
            System.clearProperty("heap.logging")
            HeapLogger.logLevel = LogLevel.INFO
        }
    }

    @Test
    fun `a variant without SDK dependencies gets no transforms, and the view module gives twelve`() {
        val repo = File(dir, "repo")
        // An empty specs text, so the AAR carries a specs file that holds no specs.
        publishAar(repo, "")
        val classes = File(dir, "classes").apply { mkdirs() }
        val (bare, bareRelease) = androidProject(File(dir, "bare"), repo, dependencies = emptyList())
        // The size counts the registered visitor factories, not changed classes; the classes
        // directory stays empty.
        assertEquals(0, instrument(bare, bareRelease, classes, File(dir, "out1")).size)
        val (app, release) = androidProject(File(dir, "app"), repo)
        assertEquals(12, instrument(app, release, classes, File(dir, "out2")).size)
    }

    @Test
    fun `packaging writes the class mappings and keeps every other resource`() {
        val internal = "com/heapanalytics/android/internal"
        val resourceJar = File(dir, "res.jar")
        ZipOutputStream(resourceJar.outputStream()).use { jar ->
            listOf("$internal/EventProtos.java", "$internal/heap_class_mappings.txt", "res/after.txt").forEach {
                jar.putNextEntry(ZipEntry(it))
                jar.write("old".toByteArray())
            }
        }
        // Only the class lines of this mapping are kept; the indented member line is dropped, as
        // the expected text below shows.
        val mapping = File(dir, "mapping.txt").apply { writeText("com.example.Main -> a.a:\n    void run() -> a\ncom.example.Button -> a.b:\n") }
        val repo = File(dir, "repo")
        publishAar(repo, "")
        val (project, _) = androidProject(File(dir, "app"), repo)

        JarFile(packageRelease(project, mapping, resourceJar)).use { jar ->
            assertEquals(
                listOf("$internal/EventProtos.java", "res/after.txt", "$internal/heap_class_mappings.txt"),
                jar.entries().toList().map { it.name }
            )
            val mappings = jar.getInputStream(jar.getEntry("$internal/heap_class_mappings.txt")).readBytes().decodeToString()
            assertEquals("com.example.Main -> a.a:\ncom.example.Button -> a.b:\n", mappings)
        }
    }
}
