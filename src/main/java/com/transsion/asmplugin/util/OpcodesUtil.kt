/*
 * Tests JVM access-flag bits from ASM and constructor names, and holds the ASM API level constant.
 */
package com.transsion.asmplugin.util

import org.objectweb.asm.Opcodes
import org.objectweb.asm.Opcodes.*

/**
 * The star import of Opcodes' members lets the ACC_* masks below be used unqualified.
 */
object OpcodesUtil : Opcodes {
    const val ASM_VERSION = Opcodes.ASM9

    // Each check masks a single flag bit and ignores the rest, so access 0x0009 (public static)
    // passes both isPublic and isStatic.
    fun isSynthetic(access: Int): Boolean = 0 != (access and ACC_SYNTHETIC)
    fun isPrivate(access: Int): Boolean = 0 != (access and ACC_PRIVATE)
    fun isPublic(access: Int): Boolean = 0 != (access and ACC_PUBLIC)
    fun isStatic(access: Int): Boolean = 0 != (access and ACC_STATIC)
    fun isNative(access: Int): Boolean = 0 != (access and ACC_NATIVE)
    fun isAbstract(access: Int): Boolean = 0 != (access and ACC_ABSTRACT)
    fun isInterface(access: Int): Boolean = 0 != (access and ACC_INTERFACE)
    fun isEnum(access: Int): Boolean = 0 != (access and ACC_ENUM)

    // Only instance constructors match; the static initializer "<clinit>" returns false.
    fun isInitMethod(name: String): Boolean {
        return name == "<init>"
    }
}
