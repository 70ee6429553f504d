/*
 * Checks OpcodesUtil's flag tests against one access value combining ACC_PUBLIC and ACC_STATIC,
 * and checks that only <init> counts as a constructor name.
 */
package com.transsion.asmplugin.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.Opcodes

class OpcodesUtilTest {
    @Test
    fun checksOneFlagAndTheConstructorName() {
        val access = Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC
        assertTrue(OpcodesUtil.isStatic(access))
        assertFalse(OpcodesUtil.isPrivate(access))
        assertTrue(OpcodesUtil.isInitMethod("<init>"))
        assertFalse(OpcodesUtil.isInitMethod("<clinit>"))
    }
}
