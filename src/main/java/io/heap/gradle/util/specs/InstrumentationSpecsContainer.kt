package io.heap.gradle.util.specs

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData

/**
 * One SDK module's specs, with the lookups the class inspectors make. Class names in the specs are
 * internal names (com/example/Foo); AGP's [ClassData] uses dotted names.
 */
class InstrumentationSpecsContainer(val instrumentationSpecs: InstrumentationSpecs) {
    private val specsOwners = instrumentationSpecs.injectionList.map { it.callback.owner }.toSet() +
        instrumentationSpecs.replacementList.map { it.replacement.owner }

    /** The injection specs whose target owner is the class itself, a superclass or an interface. */
    fun injectionSpecsFor(classData: ClassData): List<InjectionSpec> {
        val hierarchy = classData.hierarchy()
        return instrumentationSpecs.injectionList.filter { it.target.owner in hierarchy }
    }

    /** The injection spec for a lambda that implements [name][descriptor] of [interfaceName]. */
    fun lambdaInjectionSpecFor(interfaceName: String, name: String, descriptor: String): InjectionSpec? =
        instrumentationSpecs.injectionList.firstOrNull {
            it.target.owner == interfaceName && it.target.name == name && it.target.desc == descriptor
        }

    /**
     * The replacement spec for a call of [name][descriptor] on [owner], which is the target's owner
     * or extends or implements it.
     */
    fun replacementSpecFor(owner: String, name: String, descriptor: String, classContext: ClassContext): ReplacementSpec? {
        val candidates = instrumentationSpecs.replacementList.filter { it.target.name == name && it.target.desc == descriptor }
        if (candidates.isEmpty()) {
            return null
        }
        val hierarchy = classContext.loadClassData(owner.replace('/', '.'))?.hierarchy() ?: setOf(owner)
        return candidates.firstOrNull { it.target.owner in hierarchy }
    }

    /** The specs' own callback and replacement classes, which are never instrumented. */
    fun isSpecsOwner(classData: ClassData) = classData.className.replace('.', '/') in specsOwners

    private fun ClassData.hierarchy() = (listOf(className) + superClasses + interfaces).map { it.replace('.', '/') }.toSet()
}
