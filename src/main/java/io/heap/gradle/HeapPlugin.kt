/*
 * For an Android application module, wires up a per-variant pipeline: it finds autocapture SDK
 * dependencies on the runtime classpath, loads instrumentation specs from them once that classpath
 * resolves, and passes the specs to ASM class visitors through Gradle shared build services. apply
 * checks the module type and AGP version, sets the log level and registers the DSL extension.
 * Then, for each variant, onVariants connects four spec services and four transform-data services
 * to three class transformer factories each. The spec containers are filled by an afterResolve
 * callback and read lazily through project providers, so they only hold data after the classpath
 * has resolved. Before packaging runs, a doFirst action rewrites the resource jar that holds the
 * marker entry, copying its entries and appending class header lines from the variant's mapping
 * file.
 */
package io.heap.gradle

import com.android.build.api.AndroidPluginVersion
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.dsl.CommonExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.DslExtension
import com.google.common.io.ByteStreams
import io.heap.gradle.config.HeapConfigExtension
import io.heap.gradle.config.HeapVariantDslExtension
import io.heap.gradle.instrumentation.inspector.InjectionClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.LambdaClassInspectorFactory
import io.heap.gradle.instrumentation.inspector.ReplacementClassInspectorFactory
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import io.heap.gradle.util.HeapGradleException
import io.heap.gradle.util.HeapLogger
import io.heap.gradle.util.LogLevel
import io.heap.gradle.util.specs.AarPbtxtFileProvider
import io.heap.gradle.util.specs.CustomSpecsPbtxtFileProvider
import io.heap.gradle.util.specs.DependencySubstitutionPbtxtFileProvider
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import io.heap.gradle.util.specs.PbtxtFileProvider
import io.heap.gradle.util.specs.cache.toGradle
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import org.gradle.api.file.RegularFile
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Provider
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.NoSuchElementException
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * The Heap Gradle plugin. Only supports Android application gradle
 * plugin (com.android.application).
 */
internal class HeapPlugin : Plugin<Project> {
    /**
     * Constants for the AGP version gate, the resource jar rewrite and the log level property, all
     * private to the plugin.
     */
    companion object {

        private const val MIN_SUPPORTED_AGP_MAJOR_VERSION = 7

        /**
         * Together with the major version this sets the 7.2 lower bound, so 7.0, 7.1 and any 6.x
         * fail apply.
         */
        private const val MIN_SUPPORTED_AGP_MINOR_VERSION = 2

        // Oldest AGP version the plugin accepts; compared against the version reported by the Android components extension.
        private val MIN_SUPPORTED_AGP_VERSION = AndroidPluginVersion(
            MIN_SUPPORTED_AGP_MAJOR_VERSION, MIN_SUPPORTED_AGP_MINOR_VERSION
        )

        /**
         * Matched against each input file's lowercased extension, so both a.jar and A.JAR count as
         * jars; it is also passed as the temp file suffix.
         */
        private const val JAR_EXT = "jar"

        /**
         * When a packaging task has several jar inputs, the jar containing an entry with this name
         * is the one rewritten; only the entry name is checked, never its contents.
         */
        private const val MAGIC_ENTRY_NAME = "com/heapanalytics/android/internal/EventProtos.java"

        /**
         * Name of the generated mappings entry; copyJarEntries drops any existing copy, so
         * addClassMappingsEntry writes it at most once per rewrite.
         */
        private const val HEAP_CLASS_MAPPINGS_JAR_ENTRY = "com/heapanalytics/android/internal/heap_class_mappings.txt"

        /**
         * Read once in apply; the value is lowercased before matching, and an unset property falls
         * back to the empty default.
         */
        private const val HEAP_LOG_LEVEL_SYSTEM_PROP = "heap.logging"
    }

    /**
     * Runs once for the project the plugin is applied to. It fails fast with HeapGradleException
     * when the module is not an application or AGP is older than 7.2. All instrumentation wiring
     * is deferred into onVariants, so it runs per variant with that variant's settings.
     */
    @Suppress("UnstableApiUsage")
    override fun apply(project: Project) {
        // findByType returns null unless the application plugin has already registered its
        // extension, so library modules fail here, and so does a module where this plugin is
        // applied before com.android.application.
        val applicationExtension = project.extensions.findByType(ApplicationExtension::class.java)
            ?: throw HeapGradleException(
                "Heap only supports Android application projects. Please make sure you have only applied the Heap plugin in the module that uses the Android application plugin (com.android.application)."
            )

        // Let the user set the log level through the heap.logging system property. Defaults to INFO.
        val logLevelVal = System.getProperty(HEAP_LOG_LEVEL_SYSTEM_PROP, "")
        // Examples: DEBUG lowercases to debug and gives DEBUG; an unset property reads as the
        // empty string and gives INFO; warn is not listed, so it takes the else branch, logs a
        // notice and gives INFO.
        HeapLogger.logLevel = when (
            logLevelVal.lowercase()
        ) {
            "none" -> LogLevel.NONE
            "trace" -> LogLevel.TRACE
            "debug" -> LogLevel.DEBUG
            "info" -> LogLevel.INFO
            "" -> LogLevel.INFO
            "error" -> LogLevel.ERROR
            else -> {
                HeapLogger.logLevel = LogLevel.INFO
                HeapLogger.info("Unknown log level (heap.logging=$logLevelVal). Defaulting to INFO.")
                LogLevel.INFO
            }
        }

        // getByType throws if AGP has not registered its components extension, which ends apply
        // before any variant work is set up.
        val androidComponentsExtension = project.extensions.getByType(AndroidComponentsExtension::class.java)
        // Adds a DSL block named heap to the project, to each build type and to each product
        // flavor, all typed as HeapConfigExtension. The lambda runs per variant, and its result is
        // what variant.getExtension(HeapVariantDslExtension) later returns inside onVariants.
        androidComponentsExtension.registerExtension(
            DslExtension.Builder("heap").extendProjectWith(HeapConfigExtension::class.java)
                .extendBuildTypeWith(HeapConfigExtension::class.java)
                .extendProductFlavorWith(HeapConfigExtension::class.java)
                .build()
        ) { extension ->
            project.objects.newInstance(
                HeapVariantDslExtension::class.java,
                extension
            )
        }

        // Used inside onVariants, where it is cast to ExtensionAware so the project-level
        // HeapConfigExtension added by the DSL registration can be looked up.
        val androidCommonExtension = project.extensions.getByType(
            CommonExtension::class.java
        )
        // AndroidPluginVersion orders by major and then minor version, so 7.1 compares below 7.2
        // and throws, while 7.2 and 8.0 pass.
        val usingCompatibleAgpVersion = androidComponentsExtension.pluginVersion >= MIN_SUPPORTED_AGP_VERSION
        if (!usingCompatibleAgpVersion) {
            throw HeapGradleException(
                "Heap requires $MIN_SUPPORTED_AGP_VERSION or higher. Project uses ${androidComponentsExtension.pluginVersion}"
            )
        }

        // Runs once per variant, and return@onVariants abandons instrumentation for the current
        // variant only. Service names join project path and variant name: for example, project
        // :app and variant release give heap:appreleaseConfigService. registerIfAbsent runs a
        // configure action only the first time it sees a given name.
        androidComponentsExtension.onVariants { variant ->
            val configServiceProvider = project.gradle.sharedServices.registerIfAbsent(
                "heap${project.path}${variant.name}ConfigService", ConfigService::class.java
            ) { service ->
                service.parameters.projectExtension.set(
                    (androidCommonExtension as ExtensionAware).extensions.getByType(HeapConfigExtension::class.java)
                )
                // getExtension may return null; then variantExtensions stays unset and only the
                // project-level extension reaches the service.
                variant.getExtension(HeapVariantDslExtension::class.java)?.let {
                    service.parameters.variantExtensions.set(it)
                }
            }

            // For variant freeDebug this looks for freeDebugRuntimeClasspath; firstOrNull returns
            // null instead of throwing the way getByName would.
            val configName = "${variant.name}RuntimeClasspath"
            val config = project.configurations.firstOrNull { it.name == configName }
            if (config == null) {
                HeapLogger.error(
                    "$configName configuration not found. Heap is unable to resolve dependencies for ${variant.name}. The Heap instrumentor will not run."
                )
                return@onVariants
            }

            HeapLogger.debug("Located $config for ${project.path}:${variant.name}.")

            // Each lookup sees only dependencies declared in this configuration or the ones it
            // extends, not transitive ones, so a module pulled in only through another library
            // comes back null here.
            val viewAutocaptureDependency = config.getDependency(
                "io.heap.autocapture", "heap-autocapture-view"
            )
            val notificationDependency = config.getDependency(
                "io.heap.autocapture", "heap-autocapture-notification"
            )
            val composeAutocaptureDependency = config.getDependency(
                "io.heap.autocapture", "heap-autocapture-compose"
            )
            val csqComposeDependency = config.getDependency(
                "com.contentsquare.android", "compose"
            )
            val unifiedSdkDependency = config.getDependency(
                "com.contentsquare.android", "sdk"
            )

            // Skip instrumentation when neither the Unified SDK nor any of the following is declared:
            // 1. Heap Autocapture View SDK dependency
            // 2. Heap Autocapture Notification SDK dependency
            // 3. Heap Autocapture Compose SDK dependency
            // 4. Contentsquare Compose SDK dependency
            val autocaptureOrCsqComposeDependencyExists =
                viewAutocaptureDependency != null || notificationDependency != null || composeAutocaptureDependency != null || csqComposeDependency != null
            // The unified SDK takes priority: when it is present, instrumentation proceeds even if
            // none of the four module dependencies is declared, because each module is later
            // looked for in the resolved graph.
            if (unifiedSdkDependency != null) {
                HeapLogger.info("Contentsquare Unified SDK found. Attempting to resolve child dependencies for instrumentation.")
            } else if (!autocaptureOrCsqComposeDependencyExists) {
                HeapLogger.error(
                    "Unable to locate any dependencies in io.heap.autocapture dependency group or com.contentsquare.android:compose dependency for ${variant.name} variant. The Heap instrumentor will not run."
                )
                return@onVariants
            }

            // Initialize mutable variables for instrumentation specs
            var viewAutocaptureInstrumentationSpecsContainer: InstrumentationSpecsContainer? = null
            // These are assigned inside the afterResolve callback and read later by the service
            // providers; the lambdas capture the variables themselves, so they see the last value
            // stored.
            var notificationAutocaptureInstrumentationSpecsContainer: InstrumentationSpecsContainer? = null
            var composeAutocaptureInstrumentationSpecsContainer: InstrumentationSpecsContainer? = null
            var csqComposeInstrumentationSpecsContainer: InstrumentationSpecsContainer? = null

            // Runs after the runtime classpath resolves, which may happen during task execution.
            // Each strategy is null when its module is neither declared nor covered by the unified
            // SDK, or when Gradle could not resolve it.
            config.incoming.afterResolve { resolvableDependencies ->
                // View autocapture specs are only resolved when the Unified SDK or the view autocapture
                // dependency is declared. Custom specs take precedence over the dependency's own specs.
                val viewAutocaptureResolutionStrategy =
                    if (unifiedSdkDependency != null || viewAutocaptureDependency != null) {
                        // Used as a prefix against requested display names, which for module
                        // selectors take the form group:name:version.
                        val resolvedViewAutocaptureDependencyCoordinate = "io.heap.autocapture:heap-autocapture-view"
                        // Non-null only when the artifact came from an external module; a
                        // dependency that resolved to a local project has another identifier type
                        // and selects DependencySubstitutionPbtxtFileProvider below.
                        val resolvedHeapDependency = getResolvedHeapDependency(
                            resolvableDependencies, "io.heap.autocapture", "heap-autocapture-view"
                        )
                        @Suppress("SwallowedException")
                        val viewAutocaptureDependencyResolutionResult = try {
                            // first throws NoSuchElementException when no requested dependency
                            // matches; the catch turns that into null, which the check below
                            // treats like an unresolved result.
                            resolvableDependencies.resolutionResult.allDependencies.first {
                                it.requested.displayName.startsWith(resolvedViewAutocaptureDependencyCoordinate)
                            }
                        } catch (ex: NoSuchElementException) {
                            null
                        }

                        // Specs can only be loaded when Gradle actually resolved the dependency.
                        if (viewAutocaptureDependencyResolutionResult !is ResolvedDependencyResult) {
                            HeapLogger.info(
                                "Gradle failed to resolve Heap Autocapture SDK dependency. " + "Make sure your project has been configured to use mavenCentral() as one of its dependency repositories and that you have included a valid version for the SDK dependency."
                            )
                            null
                        } else {
                            // Custom specs configured for the variant override both other sources,
                            // but they are only consulted after the dependency itself has
                            // resolved.
                            val customViewAutocaptureResolutionStrategy =
                                CustomSpecsPbtxtFileProvider(variant)
                            if (customViewAutocaptureResolutionStrategy.pbtxtFileProvider != null) {
                                customViewAutocaptureResolutionStrategy
                            } else if (resolvedHeapDependency == null) {
                                // Covers a coordinate that was found in the graph but did not come
                                // from an external module, such as one resolved to a local
                                // project.
                                DependencySubstitutionPbtxtFileProvider(
                                    viewAutocaptureDependencyResolutionResult,
                                    resolvedViewAutocaptureDependencyCoordinate,
                                    project
                                )
                            } else {
                                // Lenient mode keeps one failed artifact from failing the whole
                                // view, so the provider receives whatever artifacts did resolve.
                                AarPbtxtFileProvider(
                                    artifacts = resolvableDependencies.artifactView {
                                        it.isLenient = true
                                    }.artifacts.artifacts,
                                    group = "io.heap.autocapture",
                                    name = "heap-autocapture-view"
                                )
                            }
                        }
                    } else {
                        null
                    }

                // The other three modules share one helper. The last argument only chooses between
                // info (true) and debug (false) logging when resolution fails, so an unresolved
                // compose module from the second group stays silent at the default INFO level.
                val notificationResolutionStrategy = getResolutionStrategy(
                    "Heap notification autocapture",
                    project,
                    resolvableDependencies,
                    unifiedSdkDependency,
                    notificationDependency,
                    "io.heap.autocapture",
                    "heap-autocapture-notification",
                    true
                )

                val composeAutocaptureResolutionStrategy = getResolutionStrategy(
                    "Heap Compose autocapture",
                    project,
                    resolvableDependencies,
                    unifiedSdkDependency,
                    composeAutocaptureDependency,
                    "io.heap.autocapture",
                    "heap-autocapture-compose",
                    true
                )

                val csqComposeResolutionStrategy = getResolutionStrategy(
                    "Contentsquare Compose",
                    project,
                    resolvableDependencies,
                    unifiedSdkDependency,
                    csqComposeDependency,
                    "com.contentsquare.android",
                    "compose",
                    false
                )

                // Initialize instrumentation specs containers when the instrumentation specs pbtxt files are resolved
                viewAutocaptureInstrumentationSpecsContainer =
                    viewAutocaptureResolutionStrategy?.let {
                        // loadInstrumentationSpecs runs inside the resolution callback, so specs
                        // are loaded each time this configuration finishes resolving.
                        InstrumentationSpecsContainer(it.loadInstrumentationSpecs())
                    }
                notificationAutocaptureInstrumentationSpecsContainer =
                    notificationResolutionStrategy?.let {
                        InstrumentationSpecsContainer(it.loadInstrumentationSpecs())
                    }
                composeAutocaptureInstrumentationSpecsContainer =
                    composeAutocaptureResolutionStrategy?.let {
                        InstrumentationSpecsContainer(it.loadInstrumentationSpecs())
                    }
                csqComposeInstrumentationSpecsContainer =
                    csqComposeResolutionStrategy?.let {
                        InstrumentationSpecsContainer(it.loadInstrumentationSpecs())
                    }
            }

            // Register instrumentation specs services to the project
            val viewAutocaptureSpecsServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ViewAutocaptureSpecsService",
                    InstrumentationSpecsService::class.java
                ) {
                    // project.provider defers the read until the parameter is queried. The service
                    // therefore gets the container stored by afterResolve, or null if the
                    // classpath has not resolved yet; toGradle converts the container into the
                    // service parameter.
                    it.parameters.instrumentationSpecsContainer.set(project.provider {
                        viewAutocaptureInstrumentationSpecsContainer?.toGradle(project)
                    })
                }
            val notificationSpecsServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}NotificationSpecsService",
                    InstrumentationSpecsService::class.java
                ) {
                    it.parameters.instrumentationSpecsContainer.set(project.provider {
                        notificationAutocaptureInstrumentationSpecsContainer?.toGradle(project)
                    })
                }

            val composeAutocaptureSpecsServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ComposeAutocaptureSpecsService",
                    InstrumentationSpecsService::class.java
                ) {
                    it.parameters.instrumentationSpecsContainer.set(project.provider {
                        composeAutocaptureInstrumentationSpecsContainer?.toGradle(project)
                    })
                }

            val csqComposeSpecsServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}CsqComposeSpecsService",
                    InstrumentationSpecsService::class.java
                ) {
                    it.parameters.instrumentationSpecsContainer.set(project.provider {
                        csqComposeInstrumentationSpecsContainer?.toGradle(project)
                    })
                }

            // Register transform data services to the project
            val viewAutocaptureTransformDataServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ViewAutocaptureTransformDataService",
                    TransformDataService::class.java
                ) {}

            // Transform-data services take no parameters; each module gets its own instance,
            // paired with its spec service in specsProviders below.
            val notificationTransformDataServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}NotificationTransformDataService",
                    TransformDataService::class.java
                ) {}

            val composeTransformDataServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}ComposeTransformDataService",
                    TransformDataService::class.java
                ) {}

            val csqComposeTransformDataServiceProvider =
                project.gradle.sharedServices.registerIfAbsent(
                    "heap${project.path}${variant.name}CsqComposeTransformDataService",
                    TransformDataService::class.java
                ) {}

            // Pairs are ordered view, notification, Compose autocapture, then the second group's
            // compose module, and the loop below registers visitors in that order.
            val specsProviders = listOf(
                Pair(viewAutocaptureSpecsServiceProvider, viewAutocaptureTransformDataServiceProvider),
                Pair(notificationSpecsServiceProvider, notificationTransformDataServiceProvider),
                Pair(composeAutocaptureSpecsServiceProvider, composeTransformDataServiceProvider),
                Pair(csqComposeSpecsServiceProvider, csqComposeTransformDataServiceProvider)
            )

            // Each of the four pairs registers three factories over InstrumentationScope.ALL,
            // which covers project and dependency classes, for twelve registrations per variant.
            // The injection and replacement factories receive both services plus the config
            // service; the lambda factory receives no transform data.
            specsProviders.forEach { specsProviderPair ->
                variant.instrumentation.transformClassesWith(
                    InjectionClassInspectorFactory::class.java,
                    InstrumentationScope.ALL
                ) { injectionParams ->
                    injectionParams.transformClasses.set(specsProviderPair.first)
                    injectionParams.transformData.set(specsProviderPair.second)
                    injectionParams.configService.set(configServiceProvider)
                }
                variant.instrumentation.transformClassesWith(
                    ReplacementClassInspectorFactory::class.java,
                    InstrumentationScope.ALL
                ) { replacementParams ->
                    replacementParams.transformClasses.set(specsProviderPair.first)
                    replacementParams.transformData.set(specsProviderPair.second)
                    replacementParams.configService.set(configServiceProvider)
                }
                variant.instrumentation.transformClassesWith(
                    LambdaClassInspectorFactory::class.java, InstrumentationScope.ALL
                ) {
                    it.transformClasses.set(specsProviderPair.first)
                    it.configService.set(configServiceProvider)
                }
            }

            // Frames are recomputed only for classes that a registered visitor changed; untouched
            // classes keep their existing stack map frames.
            variant.instrumentation.setAsmFramesComputationMode(
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES
            )

            // findByPath returns null for tasks that do not exist yet, so the lookup waits until
            // the project has been evaluated and AGP has had the chance to create them.
            project.afterEvaluate {
                // Before the packaging tasks run, rewrite the resource jar so it carries the class mappings entry.
                val variantCapitalizedName = variant.name.replaceFirstChar {
                    // Example: freeDebug becomes FreeDebug, so the task names tried are
                    // packageFreeDebug and buildFreeDebugPreBundle; Locale.ROOT keeps the result
                    // independent of the build machine's locale.
                    if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
                }

                // A name without a colon resolves relative to this project, and a name with no
                // matching task is skipped without a message.
                @Suppress("MaxLineLength")
                listOf("package$variantCapitalizedName", "build${variantCapitalizedName}PreBundle").forEach { taskName ->
                    project.tasks.findByPath(taskName)?.let { packageTask ->
                        val variantName = variant.name
                        // The mapping file is obtained as a provider at configuration time;
                        // whether a file is present is checked only when the task action runs.
                        val variantMappingFile = variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)

                        // doFirst runs before the task's own actions, so packaging reads the
                        // rewritten jar.
                        @Suppress("MaxLineLength")
                        packageTask.doFirst { theTask ->
                            // Among the jar inputs of the task, the one to rewrite is the one holding the magic entry.
                            val jarInputFileCollection = theTask.inputs.files.filter {
                                it.extension.lowercase() == JAR_EXT
                            }

                            jarInputFileCollection.onEach {
                                HeapLogger.debug(
                                    "Found the following JAR input for packaging task: ${it.absolutePath}."
                                )
                            }
                            // With exactly one jar input no scan is needed; otherwise every jar is
                            // opened and kept only if it holds the marker entry.
                            val singleJarFileCollection = if (jarInputFileCollection.files.size == 1) {
                                jarInputFileCollection
                            } else {
                                HeapLogger.debug(
                                    "Multiple JAR files found for packaging task inputs. Inspecting files for one that contains com/heapanalytics/android/internal/EventProtos.java JAR entry."
                                )
                                jarInputFileCollection.filter { containsMagicEntry(it) }
                            }
                            // singleFile throws unless exactly one jar is left, so zero or several
                            // marked jars fail the task.
                            val resourceJar = singleJarFileCollection.singleFile
                            // Output goes to a temp file because the source jar stays open for
                            // reading for the whole copy.
                            val tmpJar = Files.createTempFile(null, JAR_EXT).toFile()
                            JarFile(resourceJar).use { fromJar ->
                                val manifest = fromJar.manifest
                                (if (manifest != null) {
                                    // Passing the manifest makes JarOutputStream write it as the
                                    // first entry of the new jar.
                                    JarOutputStream(FileOutputStream(tmpJar), manifest)
                                } else {
                                    JarOutputStream(FileOutputStream(tmpJar))
                                }).use { outJar ->
                                    copyJarEntries(fromJar, outJar)
                                    // The mappings entry is appended after all copied entries.
                                    // Because the old one was skipped during the copy, the name
                                    // appears at most once, which matters because zip output
                                    // rejects duplicate entry names.
                                    addClassMappingsEntry(variantName, variantMappingFile, outJar)
                                }
                            }
                            // Runs after use has closed both jars, and replaces the original in
                            // place so the task's input path stays the same.
                            Files.move(
                                tmpJar.toPath(),
                                resourceJar.toPath(),
                                StandardCopyOption.REPLACE_EXISTING
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared resolution logic for the notification, Compose autocapture and second-group compose
     * modules; unlike the view block in apply, it never consults custom specs. It returns null
     * when neither the unified SDK nor the module is declared, or when the module is missing or
     * unresolved in the graph. Otherwise it returns the substitution provider for results that are
     * not external modules and the AAR provider for external ones.
     */
    private fun getResolutionStrategy(
        logName: String,
        project: Project,
        resolvableDependencies: ResolvableDependencies,
        unifiedSdkDependency: Dependency?,
        moduleDependency: Dependency?,
        moduleDepGroup: String,
        moduleDepName: String,
        isModuleReleased: Boolean
    ): PbtxtFileProvider<*>? {
        return if (unifiedSdkDependency != null || moduleDependency != null) {
            HeapLogger.info("$logName resolution strategy resolving")
            val resolvedDependency = getResolvedHeapDependency(
                resolvableDependencies, moduleDepGroup, moduleDepName
            )
            val resolvedDependencyCoordinate = "$moduleDepGroup:$moduleDepName"

            @Suppress("SwallowedException")
            val dependencyResolutionResult = try {
                resolvableDependencies.resolutionResult.allDependencies.first {
                    it.requested.displayName.startsWith(resolvedDependencyCoordinate)
                }
            } catch (ex: NoSuchElementException) {
                null
            }

            // Specs can only be loaded when Gradle actually resolved the dependency.
            if (dependencyResolutionResult !is ResolvedDependencyResult) {
                val msg = "Gradle failed to resolve $logName SDK dependency. " + "Make sure your project has been configured to use mavenCentral() as one of its dependency repositories and that you have included a valid version for the SDK dependency."
                if (isModuleReleased) {
                    HeapLogger.info(msg)
                } else {
                    HeapLogger.debug(msg)
                }
                null
            } else {
                if (resolvedDependency == null) {
                    DependencySubstitutionPbtxtFileProvider(
                        dependencyResolutionResult,
                        resolvedDependencyCoordinate,
                        project
                    )
                } else {
                    AarPbtxtFileProvider(
                        artifacts = resolvableDependencies.artifactView {
                            it.isLenient = true
                        }.artifacts.artifacts,
                        group = moduleDepGroup,
                        name = moduleDepName
                    )
                }
            }
        } else {
            null
        }
    }

    /**
     * Given resolvable dependencies (all artifacts), try to find one with a matching accepted
     * Heap dependency. Returns the Heap dependency. This is useful when trying to determine if
     * a heap component was resolved using Gradle Project dependency resolution or external dependency resolution.
     *
     * @param resolvableDependencies all ResolvableDependencies (which includes all dependencies)
     * @param resolvedDependencyGroup the Heap dependency group of interest to check if it was resolved
     * @param resolvedDependencyName the Heap dependency name of interest to check if it was resolved
     * @return the module component identifier of the resolved Heap dependency, null otherwise
     */
    private fun getResolvedHeapDependency(
        resolvableDependencies: ResolvableDependencies,
        resolvedDependencyGroup: String,
        resolvedDependencyName: String
    ): ModuleComponentIdentifier? {
        // Maps every artifact in the lenient view to its component id; project dependencies carry
        // non-module identifiers and are dropped by filterIsInstance, so only externally fetched
        // modules can match.
        return resolvableDependencies.artifactView { it.isLenient = true }
            .artifacts.artifacts.map { it.id.componentIdentifier }
            .filterIsInstance<ModuleComponentIdentifier>()
            .firstOrNull {
                it.group == resolvedDependencyGroup && it.module == resolvedDependencyName
            }
    }

    /**
     * Given a configuration, look for a dependency that matches the given group and name.
     *
     * Only supports matching against top level dependencies where the group and name specify
     * the full dependency. Does not support matching against transitive dependencies, or matching
     * when the group is only part of the dependency.
     *
     * @receiver the project configuration to look in
     * @return the dependency on hand or null
     */
    private fun Configuration.getDependency(group: String, name: String): Dependency? {
        // matching yields a live filtered set; firstOrNull takes one match even when the same
        // coordinate is declared in more than one extended configuration.
        return allDependencies.matching {
            it.group == group && it.name == name
        }.firstOrNull()
    }

    /**
     * Utility that copies all entries in a jar file that have not been modified by the plugin into
     * new jar file stream.
     *
     * @param fromJar the source jar file
     * @param toJarOs the jar file stream being created
     */
    private fun copyJarEntries(fromJar: JarFile, toJarOs: JarOutputStream) {
        // Copy entries to new jar that are not modified explicitly in transform (eg overwritten or removed)
        fromJar.entries().asIterator().forEach { entry ->
            // Existing class mappings are skipped, since they are regenerated afterwards.
            if (entry.name == HEAP_CLASS_MAPPINGS_JAR_ENTRY) {
                // Only this entry is skipped; the entries listed after it are still copied.
                return@forEach
            }
            // Only the name is carried into the new entry, so timestamps and other metadata of the
            // source entry are not copied.
            val copyEntry = JarEntry(entry.name)
            toJarOs.putNextEntry(copyEntry)
            // Directory entries are written with no data between put and close.
            if (!entry.isDirectory) {
                fromJar.getInputStream(entry).use { inputStream ->
                    ByteStreams.copy(
                        inputStream, toJarOs
                    )
                }
            }
            toJarOs.closeEntry()
        }
    }

    /**
     * Copy build file data to the generated resource jar. This build file data
     * is used by the Autocapture runtime to determine build mappings from
     * Android minified class names to the original class names.
     *
     * @param variantName The name of the variant.
     * @param variantMappingFile The mappings file for this build.
     * @param toJarOutputStream The generated resource jar stream.
     */
    private fun addClassMappingsEntry(
        variantName: String,
        variantMappingFile: Provider<RegularFile>,
        toJarOutputStream: JarOutputStream
    ) {
        // When the variant has no mapping file provider, nothing is appended and the jar holds
        // only the copied entries.
        if (!variantMappingFile.isPresent) {
            HeapLogger.debug("No mapping.txt file found for $variantName.")
            return
        }
        toJarOutputStream.putNextEntry(JarEntry(HEAP_CLASS_MAPPINGS_JAR_ENTRY))

        // get() resolves the provider at task execution time, when the mapping file should already
        // have been produced.
        val mappingFile = variantMappingFile.get().asFile

        // Sanity check that file exists
        if (!mappingFile.exists()) {
            HeapLogger.debug("The mapping.txt file ${mappingFile.absolutePath} does not exist.")
            return
        }
        // Keeps only lines ending in a colon; in the mapping format these are class lines such as
        // com.example.Foo -> a.b:, while indented member lines are dropped. Each kept line is
        // written as UTF-8 followed by a newline.
        Files.newBufferedReader(mappingFile.toPath(), StandardCharsets.UTF_8).use { bufferedReader ->
            bufferedReader.lines().filter { line -> line.endsWith(":") }
                .forEach { line ->
                    toJarOutputStream.write(line.toByteArray())
                    toJarOutputStream.write("\n".toByteArray())
                }
        }
    }

    /**
     * Checks JarFile to see if it contains the magic autocapture entry.
     *
     * @param file the jar file to inspect
     * @return true if com/heapanalytics/android/internal/EventProtos.java is found in the JarFile
     */
    private fun containsMagicEntry(file: File): Boolean {
        // Scans entry names until the first match; use closes the jar even though the return
        // leaves the lambda early.
        JarFile(file).use { jarFile ->
            return jarFile.entries().asIterator().asSequence()
                .any { innerEntry -> MAGIC_ENTRY_NAME == innerEntry.name }
        }
    }
}
