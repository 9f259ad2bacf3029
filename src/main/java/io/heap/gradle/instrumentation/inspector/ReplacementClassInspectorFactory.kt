/*
 * Rewrites call instructions in every method of an instrumentable class. Each call is looked up by
 * owner, name and descriptor. To check the hierarchy, the container loads the owner's class data
 * through the ClassContext, so a call on a subclass still matches a spec for its parent. A matched
 * call is emitted as an INVOKESTATIC on the replacement, with the original operands left on the
 * stack, and the enclosing method is recorded in the transform data service.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Turns every call of a spec's target method (on its owner or on a type that extends or
 * implements it) into a call of the spec's static replacement, which takes the receiver first.
 */
abstract class ReplacementClassInspectorFactory : AsmClassVisitorFactory<ClassInspectorParameters> {
    override fun isInstrumentable(classData: ClassData): Boolean =
        (parameters.get().specsFor(classData)?.instrumentationSpecs?.replacementCount ?: 0) > 0

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val className = classContext.currentClassData.className
        val specs = parameters.get().transformClasses.get().instrumentationSpecsContainer!!
        val transformData = parameters.get().transformData.get()
        return object : ClassVisitor(instrumentationContext.apiVersion.get(), nextClassVisitor) {
            override fun visitMethod(
                access: Int,
                name: String,
                descriptor: String,
                signature: String?,
                exceptions: Array<out String>?
            ): MethodVisitor? {
                // Kept because the name parameter of the inner visitMethodInsn shadows it.
                val methodName = name
                return object : MethodVisitor(api, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                        // A super call is never replaced.
                        val spec = if (opcode == Opcodes.INVOKESPECIAL) null else
                            specs.replacementSpecFor(owner, name, descriptor, classContext)
                        if (spec == null) {
                            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                            return
                        }
                        with(spec.replacement) {
                            // The stack still holds the receiver and then the arguments, so the
                            // replacement's descriptor must take the receiver type first. For
                            // example, an instance call (Landroid/view/View$OnClickListener;)V on
                            // View becomes a static
                            // (Landroid/view/View;Landroid/view/View$OnClickListener;)V.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, this.owner, this.name, this.desc, false)
                        }
                        // Recorded for every replaced call; the service's set keeps each method
                        // name once.
                        transformData.addTransformedMethod(className, methodName)
                    }
                }
            }
        }
    }
}
