/*
 * Checks a bytecode instrumentor by compiling the Java classes in SAMPLE, instrumenting them for
 * an Android app's release variant and running the result. runSample writes every file under the
 * temporary dir: it publishes an AAR with the given specs to repo, compiles the sources into
 * classes, writes the instrumented copies to out, then calls Main.run in a separate class loader.
 * Each test reads the list of calls Tracker recorded. An empty list means no spec was applied. The
 * helpers publishAar, androidProject and instrument are all given the same repo, so the app
 * resolves the AAR published just before.
 */
package io.heap.gradle

import com.android.build.api.dsl.ApplicationExtension
import io.heap.gradle.config.HeapConfigExtension
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import java.io.File
import java.net.URLClassLoader
import javax.tools.ToolProvider

/**
 * Injection spec whose target is Listener.onClick and whose callback is Tracker.clicked. Both use
 * the descriptor (Ljava/lang/Object;)V, so the callback takes the same view argument.
 */
const val INJECTION = """injection { target { owner: "com/example/Listener" name: "onClick" desc: "(Ljava/lang/Object;)V" }
  callback { owner: "com/example/sdk/Tracker" name: "clicked" desc: "(Ljava/lang/Object;)V" } }
"""
/**
 * Replacement spec: the static replacement's descriptor puts the Button receiver first, followed
 * by the original Listener parameter.
 */
const val REPLACEMENT = """replacement { target { owner: "com/example/Button" name: "setListener" desc: "(Lcom/example/Listener;)V" }
  replacement { owner: "com/example/sdk/Tracker" name: "setListener" desc: "(Lcom/example/Button;Lcom/example/Listener;)V" } }
"""

/** A listener set on a button subclass as a capturing lambda, and one implemented through a superclass. */
private val SAMPLE = mapOf(
    "com/example/Listener" to "public interface Listener { void onClick(Object view); }",
    "com/example/Button" to "public class Button { public Listener listener; public void setListener(Listener l) { listener = l; } }",
    "com/example/sdk/Tracker" to """public class Tracker {
        public static final java.util.List<String> calls = new java.util.ArrayList<>();
        public static void clicked(Object view) { calls.add("clicked " + view); }
        public static void setListener(com.example.Button b, com.example.Listener l) { calls.add("setListener"); b.setListener(l); }
    }""",
    "com/example/Main" to """public class Main {
        static class MyButton extends Button {}
        static abstract class Base implements Listener {}
        static class Handler extends Base { public void onClick(Object view) {} }
        public static java.util.List<String> run() {
            String prefix = ">";
            MyButton button = new MyButton();
            button.setListener(view -> System.out.println(prefix + view));
            button.listener.onClick("lambda");
            new Handler().onClick("handler");
            return com.example.sdk.Tracker.calls;
        }
    }"""
)

class InstrumentationTest {
    // Fresh per test; every path below derives from it, and one test reassigns it to run the
    // sample twice.
    @TempDir
    lateinit var dir: File

    // A getter, not a stored value, so reassigning dir also moves the repo.
    private val repo get() = File(dir, "repo")

    /** Instruments the sample for the release variant of an app with [specs] in its AAR, runs it and returns the callbacks' calls. */
    private fun runSample(specs: String?, parent: Project? = null, configure: (Project) -> Unit = {}): List<*> {
        // A null specs value publishes an AAR without a specs file, as the last two tests rely on.
        publishAar(repo, specs)
        // The package is taken from the map key, e.g. "com/example/sdk/Tracker" becomes package
        // com.example.sdk.
        val sources = SAMPLE.map { (name, body) ->
            File(dir, "src/$name.java").apply { parentFile.mkdirs(); writeText("package ${name.substringBeforeLast('/').replace('/', '.')};\n$body") }
        }
        val classes = File(dir, "classes")
        // javac returns 0 on success; the null streams send its diagnostics to the standard
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, *sources.map { it.path }.toTypedArray()))
        val (project, variant) = androidProject(File(dir, "app"), repo, parent = parent, configure = configure)
        val out = File(dir, "out")
        instrument(project, variant, classes, out)
        // The null parent stops the classes from being loaded from the test classpath, so the
        // instrumented copies run and Tracker.calls starts empty for each run.
        return URLClassLoader(arrayOf(out.toURI().toURL()), null).use {
            // run is static, so it is invoked with a null receiver.
            it.loadClass("com.example.Main").getMethod("run").invoke(null) as List<*>
        }
    }

    private fun heap(extensionAware: Any) = (extensionAware as ExtensionAware).extensions.getByType(HeapConfigExtension::class.java)

    private fun Project.android() = extensions.getByType(ApplicationExtension::class.java)

    @Test
    fun `injection calls the callback in an implementation through a superclass`() {
        // Handler gets onClick through the abstract Base, not by implementing Listener directly.
        assertTrue("clicked handler" in runSample(INJECTION))
    }

    @Test
    fun `replacement calls the static replacement for a subclass receiver`() {
        // Only one entry is expected, because this spec has no injection and the onClick calls
        // record nothing.
        assertEquals(listOf("setListener"), runSample(REPLACEMENT))
    }

    @Test
    fun `a capturing lambda gets the callback with its own parameter`() {
        // The lambda captures prefix, but the callback must still receive the onClick argument
        // "lambda".
        assertTrue("clicked lambda" in runSample(INJECTION))
    }

    @Test
    fun `enabled false in the release build type leaves release classes unchanged`() {
        assertEquals(emptyList<Any>(), runSample(INJECTION + REPLACEMENT) { heap(it.android().buildTypes.getByName("release")).enabled.set(false) })
    }

    @Test
    fun `the project block turns the instrumentor off unless the build type turns it on`() {
        assertEquals(emptyList<Any>(), runSample(REPLACEMENT) { heap(it.android()).enabled.set(false) })
        // Uses a fresh subdirectory so the second run does not reuse the first run's repo, classes
        // or out.
        dir = File(dir, "again")
        assertEquals(listOf("setListener"), runSample(REPLACEMENT) {
            heap(it.android()).enabled.set(false)
            // The build type's true outweighs the project-level false.
            heap(it.android().buildTypes.getByName("release")).enabled.set(true)
        })
    }

    @Test
    fun `specs come from the project that a dependency substitution puts in place of the module`() {
        val root = ProjectBuilder.builder().withProjectDir(File(dir, "root")).build()
        val view = ProjectBuilder.builder().withParent(root).withName("view").withProjectDir(File(dir, "view")).build()
        view.pluginManager.apply("java-library")
        File(view.projectDir, "src/main/resources").apply { mkdirs() }.resolve("instrumentation_specs.pbtxt").writeText(REPLACEMENT)
        assertEquals(listOf("setListener"), runSample(null, root) { app ->
            app.configurations.all { config ->
                config.resolutionStrategy.dependencySubstitution {
                    // The AAR carries no specs (null below), so a setListener call can only come
                    // from the :view project's resource.
                    it.substitute(it.module("io.heap.autocapture:heap-autocapture-view")).using(it.project(":view"))
                }
            }
        })
    }

    @Test
    fun `a custom specs file wins over the AAR's specs`() {
        val custom = File(dir, "custom.pbtxt").apply { parentFile.mkdirs(); writeText(REPLACEMENT) }
        // The AAR holds INJECTION and the custom file holds REPLACEMENT. Getting exactly one
        // setListener call shows that only the custom file was used.
        assertEquals(listOf("setListener"), runSample(INJECTION) { heap(it.android().buildTypes.getByName("release")).customSpecsFile.set(custom) })
    }

    @Test
    fun `an AAR without specs changes nothing and logs an error`() {
        // Gradle's logging keeps the streams it started with, so the error is read from its events.
        val logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val gradleOutput = logging.outputEventListener
        val errors = mutableListOf<String>()
        // Records each event as text and still forwards it to Gradle's original listener.
        logging.outputEventListener = OutputEventListener { errors += it.toString(); gradleOutput.onOutput(it) }
        try {
            assertEquals(emptyList<Any>(), runSample(null))
        } finally {
            // Restored in finally so a failing run does not leave Gradle's logging redirected.
            logging.outputEventListener = gradleOutput
        }
        // The collected events are passed as the failure message so they show up when the check
        // fails.
        assertTrue(errors.any { "[ERROR]" in it && "No instrumentation_specs.pbtxt found" in it }, errors.toString())
    }

    @Test
    fun `specs that do not parse fail the build naming the AAR`() {
        // Truncated, unbalanced spec text.
        val ex = assertThrows(Exception::class.java) { runSample("injection { target {") }
        assertTrue(ex.heapCause()!!.message!!.contains("heap-autocapture-view-1.0.0.aar"))
    }
}
