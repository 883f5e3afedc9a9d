package com.inqbarna.secrets

import org.gradle.api.Project
import org.gradle.api.provider.Provider
import java.util.Properties

// The project's secrets: `secrets.properties` in the root project's folder, out of version control.
class SecretsExtension(private val project: Project) {

    // Read once, on the first query, rather than once for each secret.
    private val secrets by lazy {
        Properties().apply { project.rootProject.file("secrets.properties").reader().use(::load) }
    }

    // A key that the file lacks leaves the provider without a value.
    fun get(key: String?): Provider<String> = project.provider { secrets.getProperty(key) }
}
