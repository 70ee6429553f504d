/*
 * Example host: stands in for the Gradle launcher and AGP's transformDebugClassesWithAsm task,
 * which can't run here (no Gradle distribution, no Android SDK). It evaluates an app's
 * build.gradle with Gradle's ProjectBuilder, then instruments a directory of compiled classes with
 * the visitors that the build registered for the debug variant.
 */
package com.transsion.asmplugin

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.internal.dsl.InstrumentationImpl
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.installation.CurrentGradleInstallation
import org.gradle.internal.installation.GradleInstallation
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.Opcodes
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.jar.JarFile
import kotlin.system.exitProcess

/**
 * A Gradle home whose lib/ links each module and runtime jar named in the gradle-api jar to that jar.
 */
private val installation by lazy {
    // The jar holding ProjectBuilder is the gradle-api jar, and every lib entry below is a
    // symbolic link pointing at it.
    val api = File(ProjectBuilder::class.java.protectionDomain.codeSource.location.toURI())
    val home = Files.createTempDirectory("gradle-home").toFile()
    val lib = File(home, "lib").apply { mkdirs() }
    // Each entry ending in -classpath.properties names a module, and its runtime key lists
    // comma-separated jar names. The module's own jar name is made by replacing that suffix. Names
    // that already exist are skipped, since an earlier entry may have linked them and
    // createSymbolicLink fails on an existing path.
    JarFile(api).use { jar ->
        jar.entries().asSequence().filter { it.name.endsWith("-classpath.properties") }.forEach { entry ->
            val properties = Properties().apply { jar.getInputStream(entry).use { load(it) } }
            // A missing or empty runtime key yields no names, because splitting "" gives one empty
            // element and the filter drops it.
            val runtime = properties.getProperty("runtime", "").split(",").filter { it.isNotEmpty() }
            (runtime + entry.name.replace("-classpath.properties", "-8.7.jar"))
                .map { File(lib, it) }
                .filter { !it.exists() }
                .forEach { Files.createSymbolicLink(it.toPath(), api.toPath()) }
        }
    }
    // Being lazy, the temporary home and its links are built once per JVM, on the first newProject
    // call.
    CurrentGradleInstallation(GradleInstallation(home))
}

/**
 * Every project of a JVM is made here: ProjectBuilder keeps the installation it finds first.
 */
fun newProject(projectDir: File): Project {
    // The static instance field is overwritten by reflection before every build, so that
    // ProjectBuilder uses this home instead of locating an installation itself.
    CurrentGradleInstallation::class.java.getDeclaredField("instance")
        .apply { isAccessible = true }
        .set(null, installation)
    // Each project gets a fresh temporary user home, so no cached state carries over between
    // projects.
    return ProjectBuilder.builder().withProjectDir(projectDir)
        .withGradleUserHomeDir(Files.createTempDirectory("gradle-user").toFile()).build()
}

/**
 * Evaluates projectDir/build.gradle and writes classesDir, instrumented for the debug variant, to outDir.
 */
fun instrument(projectDir: File, classesDir: File, outDir: File) {
    val project = newProject(projectDir)
    // Applying build.gradle registers the plugins. The onVariants callback below must be
    // registered before evaluate, because evaluation is when variants are created and callbacks
    // run.
    project.apply(mapOf("from" to "build.gradle"))
    // This is assigned only inside the debug callback. If the build defines no debug variant,
    // reading it after evaluate throws UninitializedPropertyAccessException.
    lateinit var instrumentation: InstrumentationImpl
    val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
    androidComponents.onVariants(androidComponents.selector().withName("debug")) {
        instrumentation = it.instrumentation as InstrumentationImpl
    }
    (project as ProjectInternal).evaluate()
    // This must follow evaluate, because only then has the debug callback handed over the
    // instrumentation whose registered visitors are read next.
    instrumentation.configureAndLockAsmClassesVisitors(project.objects, Opcodes.ASM9)
    // The hierarchy resolver knows only the classes in classesDir. Using use closes the manager
    // once the directory has been copied through the visitors.
    AsmInstrumentationManager(
        instrumentation.registeredProjectClassesVisitors,
        Opcodes.ASM9,
        ClassesHierarchyResolver.Builder(ClassesDataCache()).addProjectSources(classesDir).build(),
        InstrumentationIssueHandler(),
        instrumentation.finalAsmFramesComputationMode,
        emptySet(),
        emptyList()
    ).use { it.instrumentClassesFromDirectoryToDirectory(classesDir, outDir) }
}

/**
 * Arguments: the project directory, the classes directory and the output directory.
 */
fun main(args: Array<String>) {
    // With fewer than three arguments, this throws ArrayIndexOutOfBoundsException before any
    // project is built.
    instrument(File(args[0]), File(args[1]), File(args[2]))
    // Gradle's services keep threads alive.
    exitProcess(0)
}
