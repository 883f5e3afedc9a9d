/*
 * Signs release builds using keystore settings from a secretSigning block on the project and on
 * product flavors, with passwords and alias looked up through the secrets extension. During DSL
 * finalization it merges those settings for every flavor combination, creates signing configs, and
 * records each one in a map keyed by the set of flavor names. Later variant callbacks read that
 * map to disable unmatched release variants and to attach configs to the rest.
 */
package com.inqbarna.secretsigning

import com.android.build.api.dsl.ApkSigningConfig
import com.android.build.api.dsl.SigningConfig
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.DslExtension
import com.inqbarna.secrets.SecretsExtension
import com.inqbarna.secrets.SecretsPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware

class SecretSigningPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // Applied first so the secrets extension exists when finalizeDsl looks it up.
        project.pluginManager.apply(SecretsPlugin::class.java)
        project.pluginManager.withPlugin("com.android.base") {
            val androidComponents = project.extensions
                .getByType(ApplicationAndroidComponentsExtension::class.java)

            // Adds a secretSigning block to the android project DSL and to each product flavor,
            // both backed by the same implementation type.
            val extension = DslExtension.Builder("secretSigning")
                .extendProjectWith(SecretSigningExtensionImpl::class.java)
                .extendProductFlavorWith(SecretSigningExtensionImpl::class.java)
                .build()

            // Each variant gets a SigningVariantExtension holding the project settings merged with
            // its flavors' settings.
            androidComponents.registerExtension(extension) { config ->
                val projectExtension = config.projectExtension(SecretSigningExtensionImpl::class.java)
                val flavors = config.productFlavorsExtensions(SecretSigningExtensionImpl::class.java)

                val projectConfig = projectExtension.toSpec()
                val flavorConfig = flavors.map { it.toSpec() }
                val finalConfig = SecretSigningExtensionImpl.merge(projectConfig, flavorConfig)
                SigningVariantExtension(finalConfig)
            }

            // All signing configs to be created, per productFlavor combination
            val signings = mutableMapOf<Set<String>, ApkSigningConfig>()

            androidComponents.finalizeDsl { ext ->

                val secrets = project.extensions.getByType(SecretsExtension::class.java)

                val projectConfig = ext.secretSigningSpec()
                val dimensions = ext.flavorDimensions.toList()

                // A flavor with no dimension is assigned to the only declared dimension; with zero
                // or several dimensions it falls under null and is dropped.
                val flavorsByDimensions = ext.productFlavors.groupBy {
                    it.dimension ?: dimensions.singleOrNull()
                }.filterKeys {
                    it != null
                }.mapKeys { it.key!! }

                // Keyed by the merged config, so combinations that resolve to equal settings share
                // one signing config.
                val cache = mutableMapOf<MergedSigningConfig, ApkSigningConfig>()
                // With dimensions tier and region, flavors free and paid in tier, and eu in
                // region, this iterates [free, eu] and [paid, eu]; a dimension with no flavors
                // yields no combinations.
                for (combination in flavorCombinations(dimensions, flavorsByDimensions)) {
                    val flavorsConfigs = combination.map { it.secretSigningSpec() }

                    val finalConfig = SecretSigningExtensionImpl.merge(projectConfig, flavorsConfigs)

                    // Flavors free and eu give freeEu, so the label is freeEuRelease and the
                    // config is freeEuReleaseSigning; with no flavors the label is release.
                    val joinedFlavorsName = combination.joinToString("") {
                        it.name.replaceFirstChar { c -> c.titlecase() }
                    }.replaceFirstChar { it.lowercase() }
                    val variantLabel = joinedFlavorsName + if (combination.isEmpty()) "release" else "Release"
                    // Skipped combinations never enter signings, so beforeVariants disables their
                    // release variant.
                    if (!finalConfig.isValid()) {
                        project.logger.lifecycle(
                            "SecretSigning: no valid config for '$variantLabel', missing fields: " +
                                "${finalConfig.reportMissingFields().joinToString()}. It will be disabled."
                        )
                        continue
                    }
                    val config = cache.getOrPut(finalConfig) {
                        ext.signingConfigs.create("${variantLabel}Signing") { sc ->
                            sc.storeFile = finalConfig.keystoreFile
                            sc.storePassword = secrets.get(finalConfig.keystorePassKey)
                                .get()
                            sc.keyAlias = secrets.get(finalConfig.aliasNameKey).get()
                            sc.keyPassword = secrets.get(finalConfig.aliasPasswordKey)
                                .get()
                        }
                    }
                    project.logger.info(
                        "SecretSigning: '$variantLabel' uses signing config '${config.name}'"
                    )
                    // Keyed by the set of flavor names, so the variant callbacks find it
                    // regardless of flavor order.
                    signings[combination.map { it.name }.toSet()] = config
                }
            }

            /**
             * Enable only release variants that have a valid signing config
             */
            androidComponents.beforeVariants(androidComponents.selector().withBuildType("release")) {
                // productFlavors pairs each dimension with a flavor name; only the names form the
                // key, matching the map built in finalizeDsl.
                it.enable = signings.containsKey(it.productFlavors.map { it.second }.toSet())
            }

            /**
             * Point an existing signing config to the final config
             */
            androidComponents.onVariants(androidComponents.selector().withBuildType("release")) {
                val currentSigning = signings.get(it.productFlavors.map { it.second }.toSet())

                if (currentSigning != null) {
                    it.signingConfig.setConfig(currentSigning as SigningConfig)
                }
            }
        }
    }

    /**
     * Receives a DSL object typed as Any?, which must be ExtensionAware; without a secretSigning
     * block it returns a SigningSpec whose fields are all null.
     */
    private fun Any?.secretSigningSpec(): SigningSpec {
        return (this as ExtensionAware)
            .extensions
            .findByType(SecretSigningExtensionImpl::class.java)
            ?.toSpec() ?: SigningSpec()
    }

    // One flavor from each dimension, in dimensions order. No dimensions give one empty combination.
    private fun <T> flavorCombinations(
        dimensions: List<String>,
        flavorsByDimensions: Map<String, List<T>>
    ): List<List<T>> = dimensions.fold(listOf(emptyList())) { combinations, dimension ->
        combinations.flatMap { combination ->
            flavorsByDimensions[dimension].orEmpty().map { combination + it }
        }
    }
}
