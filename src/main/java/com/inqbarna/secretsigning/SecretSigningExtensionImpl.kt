package com.inqbarna.secretsigning

import java.io.File
import javax.inject.Inject

// `secretSigning { }` on `android` and on each flavor, made by Gradle's object factory.
abstract class SecretSigningExtensionImpl @Inject constructor() {
    var keystoreFile: File? = null
    var keystorePassKey: String? = null
    var aliasNameKey: String? = null
    var aliasPasswordKey: String? = null

    fun toSpec() = SigningSpec(keystoreFile, keystorePassKey, aliasNameKey, aliasPasswordKey)

    companion object {
        // Each field comes from the first flavor that sets it, else from the project. Flavors come in
        // flavorDimensions order, ranked first-highest.
        fun merge(project: SigningSpec, flavors: List<SigningSpec>) = (flavors + project).let { specs ->
            MergedSigningConfig(
                specs.firstNotNullOfOrNull { it.keystoreFile },
                specs.firstNotNullOfOrNull { it.keystorePassKey },
                specs.firstNotNullOfOrNull { it.aliasNameKey },
                specs.firstNotNullOfOrNull { it.aliasPasswordKey }
            )
        }
    }
}
