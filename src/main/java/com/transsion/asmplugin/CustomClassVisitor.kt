/*
 * Wraps the next class visitor so that every method's instructions pass through ReplaceSPVisitor
 * before reaching it. ASM calls visit before any visitMethod, so className already holds the
 * class's internal name, such as com/app/Main, when each method visitor is built.
 */
package com.transsion.asmplugin

import com.transsion.asmplugin.replace.ReplaceSPVisitor
import com.transsion.asmplugin.util.OpcodesUtil
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Hands every method of the visited class to ReplaceSPVisitor.
 */
class CustomClassVisitor(nextVisitor: ClassVisitor) : ClassVisitor(OpcodesUtil.ASM_VERSION, nextVisitor) {
    private var className = ""

    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // ReplaceSPVisitor sits in front of the downstream visitor, so the calls it rewrites are
        // the ones the next visitor receives.
        return ReplaceSPVisitor(api, methodVisitor, access, name, descriptor, className)
    }
}
