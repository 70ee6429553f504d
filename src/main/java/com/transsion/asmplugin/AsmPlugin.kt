/*
 * Registers the asmconfig extension, then for each Android variant hooks CustomClassVisitorFactory
 * into instrumentation of project and dependency classes, copying the extension's two filter lists
 * into the factory's parameters.
 */
package com.transsion.asmplugin

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class AsmPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        println("-------------------------apply-------------------------")

        project.extensions.create("asmconfig", AsmExtension::class.java)
        val android = project
                .extensions
                .getByType(AndroidComponentsExtension::class.java)
        // onVariants runs after the build script is evaluated, so the extension read here already
        // holds the values set in asmconfig.
        android.onVariants { variant ->
            val extension = project.extensions.getByType(AsmExtension::class.java)
            // Frames are recomputed only for methods a visitor changed, which keeps their stack
            // maps valid after call rewriting.
            variant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS)
            variant.instrumentation.transformClassesWith(
                    CustomClassVisitorFactory::class.java,
                    InstrumentationScope.ALL
            ) {
                println("-------------------------extension.excludeClass:${extension.excludeClass}")
                it.specificClass.set(extension.specificClass)
                it.excludeClass.set(extension.excludeClass)
            }
        }

    }
}
