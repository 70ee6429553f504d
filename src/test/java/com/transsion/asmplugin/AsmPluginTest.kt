/*
 * Exercises the plugin in two ways. End to end, it evaluates a generated build.gradle and
 * instruments two hand-built classes through the example host. Directly, it asks the visitor
 * factory which class names it accepts under given asmconfig parameters. The first test checks the
 * rewritten output, while the second checks only the include decision.
 */
package com.transsion.asmplugin

import com.android.build.gradle.internal.instrumentation.ClassDataImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.Opcodes.INVOKESTATIC
import java.io.File

class AsmPluginTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun appliedPluginRedirectsIncludedClassesOnly() {
        val projectDir = temp.newFolder("app")
        File(projectDir, "build.gradle").writeText(
            """
            apply plugin: 'com.android.application'
            apply plugin: 'com.transsion.asmplugin'
            android { namespace 'com.app'; compileSdk 34 }
            asmconfig { specificClass = ['com.app']; excludeClass = ['Skip'] }
            """
        )
        val classesDir = temp.newFolder("classes")
        File(classesDir, "com/app").mkdirs()
        // Both classes carry the same SharedPreferences calls, so any difference in output comes
        // from the include decision alone.
        File(classesDir, "com/app/Main.class").writeBytes(spCaller("com/app/Main"))
        File(classesDir, "com/app/Skip.class").writeBytes(spCaller("com/app/Skip"))
        val outDir = temp.newFolder("out")

        instrument(projectDir, classesDir, outDir)

        // Only the first call of Main is checked, and cutting at " (" drops its descriptor from
        // the "opcode owner.name descriptor" string.
        assertEquals(
            "$INVOKESTATIC com/zaz/lib/base/utils/SPUtilJ.getSharedPreferences",
            calls(File(outDir, "com/app/Main.class").readBytes())[0].substringBefore(" (")
        )
        // Skip matches excludeClass, so its bytes must leave instrumentation unchanged.
        assertArrayEquals(spCaller("com/app/Skip"), File(outDir, "com/app/Skip.class").readBytes())
    }

    @Test
    fun choosesClassesByPrefixExclusionAndSpecificEntries() {
        // A bare project supplies an ObjectFactory, which can instantiate the abstract factory and
        // parameter types.
        val objects = newProject(temp.newFolder()).objects
        val factory = objects.newInstance(CustomClassVisitorFactory::class.java)
        val parameters = objects.newInstance(AsmParameters::class.java)
        factory.parameters.set(parameters)
        fun instrumentable(vararg names: String) =
            names.map { factory.isInstrumentable(ClassDataImpl(it, emptyList(), emptyList(), emptyList())) }

        parameters.excludeClass.set(listOf("Skip"))
        parameters.specificClass.set(listOf("com.app"))
        // Under specificClass com.app and exclusion Skip, only com.app.ui.Main is accepted.
        // Library prefixes, com.app.R, com.app.SkipMe and com.other.Main are all rejected.
        assertEquals(
            listOf(false, false, false, false, false, false, true, false),
            instrumentable(
                "androidx.core.View", "org.json.JSON", "kotlin.Unit", "_COROUTINE.A", "com.app.R",
                "com.app.SkipMe", "com.app.ui.Main", "com.other.Main"
            )
        )
        // With specificClass empty, a name outside com.app passes, but a name containing Skip is
        // still rejected.
        parameters.specificClass.set(emptyList())
        assertEquals(listOf(true, false), instrumentable("com.other.Main", "com.other.Skip"))
    }
}
