/*
 * Keystore file plus the secret keys for the store password, the alias and the alias password.
 */
package com.inqbarna.secretsigning

import java.io.File

data class SigningSpec(
    val keystoreFile: File? = null,
    val keystorePassKey: String? = null,
    val aliasNameKey: String? = null,
    val aliasPasswordKey: String? = null
)
