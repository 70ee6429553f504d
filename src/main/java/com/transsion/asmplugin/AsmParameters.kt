/*
 * Carries the two class filters into instrumentation; as @Input properties, changing either list
 * makes the class transformation run again.
 */
package com.transsion.asmplugin

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input

interface AsmParameters : InstrumentationParameters {

    @get:Input
    val specificClass: ListProperty<String>

    @get:Input
    val excludeClass: ListProperty<String>

}
