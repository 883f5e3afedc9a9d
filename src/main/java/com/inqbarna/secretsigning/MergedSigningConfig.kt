package com.inqbarna.secretsigning

import java.io.File

// A data class, so combinations with equal merged settings share one signing config.
data class MergedSigningConfig(
    val keystoreFile: File?,
    val keystorePassKey: String?,
    val aliasNameKey: String?,
    val aliasPasswordKey: String?
) {
    fun isValid() = reportMissingFields().isEmpty()

    fun reportMissingFields(): List<String> = listOfNotNull(
        "keystoreFile".takeIf { keystoreFile == null },
        "keystorePassKey".takeIf { keystorePassKey == null },
        "aliasNameKey".takeIf { aliasNameKey == null },
        "aliasPasswordKey".takeIf { aliasPasswordKey == null }
    )
}
