package io.heap.gradle.config

import com.android.build.api.variant.VariantExtension
import com.android.build.api.variant.VariantExtensionConfig
import java.io.File
import java.io.Serializable
import javax.inject.Inject

/**
 * The `heap` settings of one variant: each is taken from the build type's block, else from the
 * product flavors' blocks in order, else from the project's block. Only plain values are kept,
 * since the managed blocks are not serializable.
 */
abstract class HeapVariantDslExtension @Inject constructor(
    config: VariantExtensionConfig<*>
) : VariantExtension, Serializable {
    val enabled: Boolean? = config.firstSet { it.enabled.orNull }

    val customSpecsFile: File? = config.firstSet { it.customSpecsFile.orNull?.asFile }

    // AGP 8.1's projectExtension always throws; ConfigService then falls back to the project
    // block itself.
    private fun <T : Any> VariantExtensionConfig<*>.firstSet(setting: (HeapConfigExtension) -> T?): T? =
        (listOfNotNull(buildTypeExtension(HeapConfigExtension::class.java)) +
            productFlavorsExtensions(HeapConfigExtension::class.java) +
            listOfNotNull(runCatching { projectExtension(HeapConfigExtension::class.java) }.getOrNull()))
            .firstNotNullOfOrNull(setting)
}
