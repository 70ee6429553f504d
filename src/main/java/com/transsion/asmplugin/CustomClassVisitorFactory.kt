/*
 * Supplies the class visitor and decides which classes get it: framework, library and resource
 * classes are skipped first, excluded patterns are dropped next, and an optional include list then
 * narrows what remains. Because exclusion is checked before inclusion, a class matching both lists
 * is never instrumented.
 */
package com.transsion.asmplugin

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

abstract class CustomClassVisitorFactory : AsmClassVisitorFactory<AsmParameters> {

    override fun createClassVisitor(
            classContext: ClassContext,
            nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return CustomClassVisitor(nextClassVisitor)
    }

    override fun isInstrumentable(classData: ClassData): Boolean {

        val className = classData.className
        if (className.startsWith("android")
                || className.startsWith("org")
                || className.startsWith("kotlin")
                || className.startsWith("_COROUTINE")
                || className.endsWith(".R")
        ) {
            return false
        }
        // Patterns are matched as substrings of the dotted class name, so the pattern "Util" also
        // excludes com.app.StringUtil.
        parameters.get().excludeClass.get().forEach {
            if (classData.className.contains(it)){
                return false
            }
        }

        // No specific classes configured: instrument everything not excluded
        val specificClass = parameters.get().specificClass.get()
        if (specificClass.isNullOrEmpty()) {
            return true
        } else {
            // Example: with ["com.app.ui"], com.app.ui.Main is instrumented but com.app.data.Repo
            // is not.
            specificClass.forEach {
                if (classData.className.contains(it)) {
                    return true
                }
            }
            return false
        }
    }
}
