/*
 * Injects a static callback call at the top of matching method bodies. AGP first asks
 * isInstrumentable, which needs the instrumentor on, the class not one of the specs' own classes,
 * and at least one injection spec whose target owner is in the class's hierarchy. Only then does
 * createClassVisitor wrap the class's visitor. Each visited method is matched to a spec by name
 * and descriptor, and once the callback is emitted the method is recorded in the shared transform
 * data service.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Calls a spec's callback at the start of every implementation of its target method, in classes
 * that are, extend or implement the target's owner.
 */
abstract class InjectionClassInspectorFactory : AsmClassVisitorFactory<ClassInspectorParameters> {
    override fun isInstrumentable(classData: ClassData): Boolean =
        parameters.get().specsFor(classData)?.injectionSpecsFor(classData)?.isNotEmpty() == true

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val className = classContext.currentClassData.className
        // The !! holds because isInstrumentable returned true only when this container was
        // non-null.
        val specs = parameters.get().transformClasses.get().instrumentationSpecsContainer!!
            .injectionSpecsFor(classContext.currentClassData)
        val transformData = parameters.get().transformData.get()
        return object : ClassVisitor(instrumentationContext.apiVersion.get(), nextClassVisitor) {
            override fun visitMethod(
                access: Int,
                name: String,
                descriptor: String,
                signature: String?,
                exceptions: Array<out String>?
            ): MethodVisitor? {
                val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
                // Only the first spec with this name and descriptor is used; any later spec for
                // the same method is ignored.
                val spec = specs.firstOrNull { it.target.name == name && it.target.desc == descriptor }
                // Abstract and native methods have no body to call the callback from.
                if (spec == null || methodVisitor == null || access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_NATIVE) != 0) {
                    return methodVisitor
                }
                return object : MethodVisitor(api, methodVisitor) {
                    override fun visitCode() {
                        super.visitCode()
                        // Arguments load from slot 1, after the receiver in slot 0; with
                        // descriptor (IJLjava/lang/String;)V the int loads from 1, the long from 2
                        // and the String from 4, because a long takes two slots.
                        invokeCallback(spec.callback, Type.getArgumentTypes(descriptor).toList(), 1)
                        // The service keeps a set per class, so a method name is counted once
                        // however often it is added.
                        transformData.addTransformedMethod(className, name)
                    }
                }
            }
        }
    }
}
