/*
 * Rewrites calls that match the getSharedPreferences(String, int) and
 * getDefaultSharedPreferences(Context) signatures into static calls on SPUtilJ, logging each
 * rewritten site with its class and enclosing method. Every other call is passed on unchanged.
 */
package com.transsion.asmplugin.replace

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

/**
 * Redirects SharedPreferences lookups to the static replacements in SPUtilJ.
 */
class ReplaceSPVisitor(
    api: Int,
    mv: MethodVisitor,
    access: Int,
    name: String,
    descriptor: String,
    private val className: String,
) : AdviceAdapter(api, mv, access, name, descriptor) {
    private val mMethodOwner = "android/content/Context"
    private val mMethodName = "getSharedPreferences"
    private val mMethodDesc = "(Ljava/lang/String;I)Landroid/content/SharedPreferences;"


    private val mMethodOwner1 = "androidx/preference/PreferenceManager"
    private val mMethodName1 = "getDefaultSharedPreferences"
    private val mMethodDesc1 = "(Landroid/content/Context;)Landroid/content/SharedPreferences;"


    /**
     * Both replacements are static methods on this owner; the first takes an extra leading Context
     * that stands in for the original call's receiver.
     */
    private val mNewMethodOwner = "com/zaz/lib/base/utils/SPUtilJ"
    private val mNewMethodName = "getSharedPreferences"
    private val mNewMethodDesc =
        "(Landroid/content/Context;Ljava/lang/String;I)Landroid/content/SharedPreferences;"


    private val mNewMethodName1 = "getDefaultSharedPreferences"
    private val mNewMethodDesc1 =
        "(Landroid/content/Context;)Landroid/content/SharedPreferences;"


    /**
     * Name of the enclosing method, used only for logging; it stays empty until onMethodEnter, so
     * calls a constructor makes before its super call are logged with an empty name.
     */
    private var mCallerMethodName = ""

    override fun visitMethodInsn(
        opcodeAndSource: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean
    ) {

        // Only the name and descriptor are compared, so the owner of the original call plays no
        // part in matching.
        if (name == mMethodName && descriptor == mMethodDesc) {
            println(
                "ReplaceSPVisitor visitMethodInsn" +
                        " className:" + className +
                        " mCallerMethodName:" + mCallerMethodName
            )
            println(
                "ReplaceSPVisitor visitMethodInsn" +
                        " name:" + name +
                        " owner:" + owner +
                        ",desc:" + descriptor +
                        ",opcodeAndSource:" + opcodeAndSource +
                        ",isInterface:" + isInterface
            )

            // The instance call leaves the receiver, name and mode on the stack; a static call
            // taking (Context, String, int) consumes that same stack, so no extra instructions are
            // needed.
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                mNewMethodOwner,
                mNewMethodName,
                mNewMethodDesc,
                isInterface
            )
        } else if (name == mMethodName1 && descriptor == mMethodDesc1) {
            println(
                "ReplaceSPVisitor visitMethodInsn" +
                        " className:" + className +
                        " mCallerMethodName:" + mCallerMethodName
            )
            println(
                "ReplaceSPVisitor visitMethodInsn" +
                        " name:" + name +
                        " owner:" + owner +
                        ",desc:" + descriptor +
                        ",opcodeAndSource:" + opcodeAndSource +
                        ",isInterface:" + isInterface
            )

            // The original already takes just a Context, so switching the owner to SPUtilJ keeps
            // the same descriptor and stack.
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                mNewMethodOwner,
                mNewMethodName1,
                mNewMethodDesc1,
                isInterface
            )
        } else {
            super.visitMethodInsn(opcodeAndSource, owner, name, descriptor, isInterface)
        }
    }

    /**
     * AdviceAdapter calls this at the start of the method body, or in constructors right after the
     * super or this constructor call.
     */
    override fun onMethodEnter() {
        mCallerMethodName = name
        super.onMethodEnter()

    }

    override fun onMethodExit(opcode: Int) {
        super.onMethodExit(opcode)
    }
}
