/*
 * Builds a small class whose single method makes three SharedPreferences-related calls, runs it
 * through CustomClassVisitor, and lists the method calls in the result. spCaller also supplies
 * AsmPluginTest's input classes, and calls turns class bytes into comparable strings.
 */
package com.transsion.asmplugin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*

private const val CONTEXT = "android/content/Context"
/**
 * This is a field-type descriptor, so it is used directly as the return part of method
 * descriptors.
 */
private const val PREFERENCES = "Landroid/content/SharedPreferences;"

/**
 * A class whose static run(Context) looks up SharedPreferences both ways and calls a Context
 * method of the same name with another descriptor.
 */
fun spCaller(name: String): ByteArray {
    // COMPUTE_MAXS lets visitMaxs(0, 0) pass placeholders. No frames are computed, and run needs
    // none because it has no branches.
    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
    writer.visit(V1_8, ACC_PUBLIC, name, null, "java/lang/Object", null)
    writer.visitMethod(ACC_PUBLIC or ACC_STATIC, "run", "(L$CONTEXT;)V", null, null).apply {
        visitVarInsn(ALOAD, 0)
        visitLdcInsn("a")
        visitInsn(ICONST_0)
        // Receiver, name and mode are on the stack here.
        visitMethodInsn(INVOKEVIRTUAL, CONTEXT, "getSharedPreferences", "(Ljava/lang/String;I)$PREFERENCES", false)
        visitVarInsn(ALOAD, 0)
        visitMethodInsn(INVOKESTATIC, "androidx/preference/PreferenceManager", "getDefaultSharedPreferences", "(L$CONTEXT;)$PREFERENCES", false)
        visitVarInsn(ALOAD, 0)
        visitInsn(ACONST_NULL)
        visitInsn(ICONST_0)
        // This call has the same name but a File parameter, and the expected output keeps it
        // unchanged.
        visitMethodInsn(INVOKEVIRTUAL, CONTEXT, "getSharedPreferences", "(Ljava/io/File;I)$PREFERENCES", false)
        // Three references are left on the stack, one per call. POP2 drops two of them and POP
        // drops the last, so the stack is empty at RETURN.
        visitInsn(POP2)
        visitInsn(POP)
        visitInsn(RETURN)
        visitMaxs(0, 0)
        visitEnd()
    }
    writer.visitEnd()
    return writer.toByteArray()
}

/**
 * The method calls in a class, as "opcode owner.name descriptor".
 */
fun calls(bytes: ByteArray): List<String> {
    val calls = mutableListOf<String>()
    ClassReader(bytes).accept(object : ClassVisitor(ASM9) {
        // Only method-call instructions are recorded. Every other event falls through to the base
        // visitor, which has no delegate and does nothing.
        override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?) =
            object : MethodVisitor(ASM9) {
                override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                    calls += "$opcode $owner.$name $descriptor"
                }
            }
    }, 0)
    return calls
}

class CustomClassVisitorTest {
    @Test
    fun redirectsBothLookupsAndLeavesOtherCalls() {
        val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
        // After rewriting, the virtual call's receiver becomes the first argument of the static
        // replacement. So (String;I) turns into (Context;String;I), while
        // getDefaultSharedPreferences keeps its descriptor and changes only its owner.
        ClassReader(spCaller("com/app/Main")).accept(CustomClassVisitor(writer), 0)
        assertEquals(
            listOf(
                "$INVOKESTATIC com/zaz/lib/base/utils/SPUtilJ.getSharedPreferences (L$CONTEXT;Ljava/lang/String;I)$PREFERENCES",
                "$INVOKESTATIC com/zaz/lib/base/utils/SPUtilJ.getDefaultSharedPreferences (L$CONTEXT;)$PREFERENCES",
                "$INVOKEVIRTUAL $CONTEXT.getSharedPreferences (Ljava/io/File;I)$PREFERENCES"
            ),
            calls(writer.toByteArray())
        )
    }
}
