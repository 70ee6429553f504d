/*
 * Mutable class-name filter lists that a build script fills through the asmconfig extension.
 */
package com.transsion.asmplugin

open class AsmExtension {
    var specificClass: MutableList<String> = mutableListOf()
    var excludeClass: MutableList<String> = mutableListOf()
}
