/*
 * Adds the `secrets` extension, backed by the root project's secrets.properties.
 */
package com.inqbarna.secrets

import org.gradle.api.Plugin
import org.gradle.api.Project

class SecretsPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        project.extensions.add("secrets", SecretsExtension(project))
    }
}
