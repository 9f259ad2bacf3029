/*
 * Works on the whole class as a tree. The ClassNode collects every method; in visitEnd it scans
 * all invokedynamic instructions bootstrapped by LambdaMetafactory, asks the specs for an
 * injection spec matching the produced interface, the method name and the erased SAM descriptor,
 * and inserts the callback call at the start of the lambda's synthetic body in this same class.
 * The tree is then replayed into the next visitor. Unlike the other two inspectors, it records
 * nothing in the transform data service.
 */
package io.heap.gradle.instrumentation.inspector

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.MethodNode

/**
 * Calls an injection spec's callback at the start of each lambda body (javac `lambda$...`, Kotlin
 * `...$lambda$...`) of the class that implements the spec's interface method.
 */
abstract class LambdaClassInspectorFactory : AsmClassVisitorFactory<LambdaInspectorParameters> {
    /**
     * This only checks that the module has an injection spec at all; whether any lambda here
     * matches is decided later, in visitEnd.
     */
    override fun isInstrumentable(classData: ClassData): Boolean =
        (parameters.get().specsFor(classData)?.instrumentationSpecs?.injectionCount ?: 0) > 0

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val specs = parameters.get().transformClasses.get().instrumentationSpecsContainer!!
        return object : ClassNode(instrumentationContext.apiVersion.get()) {
            override fun visitEnd() {
                super.visitEnd()
                // Keyed by name plus descriptor, the same way the handle names its body, so
                // overloads sharing a name stay apart.
                val lambdaBodies = methods.associateBy { it.name + it.desc }
                // A body reached from several invokedynamic sites gets the callback only once,
                // because add returns false on the second site.
                val instrumented = mutableSetOf<MethodNode>()
                methods.flatMap { method -> method.instructions.filterIsInstance<InvokeDynamicInsnNode>() }
                    .filter { it.bsm.owner == "java/lang/invoke/LambdaMetafactory" }
                    .forEach { indy ->
                        // The bootstrap arguments are the SAM's type, the lambda body's handle and
                        // the instantiated type.
                        val samType = indy.bsmArgs[0] as Type
                        val body = indy.bsmArgs[1] as Handle
                        val spec = specs.lambdaInjectionSpecFor(
                            Type.getReturnType(indy.desc).internalName, indy.name, samType.descriptor
                        )
                        val method = lambdaBodies[body.name + body.desc]
                        // Handles to methods of other classes, and to bodies whose name lacks
                        // lambda$ (such as method references), are left alone.
                        if (spec == null || body.owner != name || "lambda$" !in body.name || method == null || !instrumented.add(method)) {
                            return@forEach
                        }
                        // Captured values come first; the SAM's own parameters are the last ones.
                        val argumentTypes = Type.getArgumentTypes(method.desc)
                        val capturedTypes = argumentTypes.dropLast(samType.argumentTypes.size)
                        // Worked example: a static body (Ljava/lang/String;JLandroid/view/View;)V
                        // for a SAM taking one View captures a String and a long, so the View
                        // loads from 0 + 1 + 2 = 3. An instance body starts one slot higher.
                        val firstSlot = (if (method.access and Opcodes.ACC_STATIC != 0) 0 else 1) + capturedTypes.sumOf { it.size }
                        val callback = MethodNode()
                        callback.invokeCallback(spec.callback, argumentTypes.takeLast(samType.argumentTypes.size), firstSlot)
                        // insert with no anchor puts the callback before the body's first
                        // instruction.
                        method.instructions.insert(callback.instructions)
                    }
                // The tree is replayed whether or not it changed, so every class still reaches the
                // next visitor.
                accept(nextClassVisitor)
            }
        }
    }
}
