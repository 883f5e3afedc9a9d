/*
 * Carries each variant's merged signing settings, attached when the variant extension is
 * registered.
 */
package com.inqbarna.secretsigning

import com.android.build.api.variant.VariantExtension

class SigningVariantExtension(
    val config: MergedSigningConfig
) : VariantExtension
