package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import io.heap.gradle.services.ConfigService
import io.heap.gradle.services.InstrumentationSpecsService
import io.heap.gradle.services.TransformDataService
import io.heap.gradle.util.specs.InstrumentationSpecsContainer
import io.heap.gradle.util.specs.MethodRef
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Parameters of the lambda inspector: one SDK module's specs and the variant's config.
 */
interface LambdaInspectorParameters : InstrumentationParameters {
    @get:Internal
    val transformClasses: Property<InstrumentationSpecsService>

    @get:Internal
    val configService: Property<ConfigService>
}

/**
 * Parameters of the injection and replacement inspectors, which also record what they change.
 */
interface ClassInspectorParameters : LambdaInspectorParameters {
    @get:Internal
    val transformData: Property<TransformDataService>
}

/**
 * The module's specs when the instrumentor is on and [classData] is not one of the specs' own
 * classes; null otherwise.
 */
internal fun LambdaInspectorParameters.specsFor(classData: ClassData): InstrumentationSpecsContainer? =
    transformClasses.get().instrumentationSpecsContainer?.takeIf {
        configService.get().isInstrumentationEnabled && !it.isSpecsOwner(classData)
    }

/**
 * Calls the static [callback] with the local variables of [argumentTypes], which start at slot
 * [firstSlot].
 */
internal fun MethodVisitor.invokeCallback(callback: MethodRef, argumentTypes: List<Type>, firstSlot: Int) {
    var slot = firstSlot
    argumentTypes.forEach {
        visitVarInsn(it.getOpcode(Opcodes.ILOAD), slot)
        slot += it.size
    }
    visitMethodInsn(Opcodes.INVOKESTATIC, callback.owner, callback.name, callback.desc, false)
}
