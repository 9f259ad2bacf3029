package io.heap.gradle.util.specs

import com.android.build.api.variant.Variant
import io.heap.gradle.config.HeapVariantDslExtension
import java.io.File

/**
 * Specs from the file that the variant's `heap { customSpecsFile }` names.
 */
class CustomSpecsPbtxtFileProvider(variant: Variant) : PbtxtFileProvider<File>() {
    override val pbtxtFileProvider: File? = variant.getExtension(HeapVariantDslExtension::class.java)?.customSpecsFile

    override fun readPbtxt(source: File): String? = source.takeIf { it.isFile }?.readText()
}
