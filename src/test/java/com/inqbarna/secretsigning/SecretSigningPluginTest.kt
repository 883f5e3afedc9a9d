/*
 * Evaluates generated builds in fresh temporary folders through ExampleBuild, then checks the
 * resulting signing configs, task names, release variants and printed output. Most tests share one
 * flavored build, which is evaluated lazily on first use. Its stdout goes into `printed` only
 * during that evaluation, so the test that reads `printed` touches `flavored` first.
 */
package com.inqbarna.secretsigning

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.impl.SigningConfigImpl
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.*
import java.nio.file.Files

class SecretSigningPluginTest {

    companion object {
        /**
         * Resolved against the working directory, so the tests must run from the folder that holds
         * `example`.
         */
        val example = File("example/build.gradle").readText()
        val printed = ByteArrayOutputStream()

        /**
         * Each build gets its own new folder, so builds never share a secrets file.
         */
        fun build(gradle: String, secrets: String) = Files.createTempDirectory("app").toFile().let {
            File(it, "build.gradle").writeText(gradle)
            File(it, "secrets.properties").writeText(secrets)
            ExampleBuild.evaluate(it)
        }

        // The example without its flavors, completed.
        fun unflavored(secrets: String) =
            build(example.substringBefore("flavorDimensions") + "secretSigning { aliasPasswordKey 'k' } }", secrets)

        // The example, where free and eu set the alias too and eu completes paidEu.
        val flavored by lazy {
            // Stdout is restored once the build returns, so only this evaluation's output is
            // captured.
            val stdout = System.out
            System.setOut(PrintStream(printed))
            build(
                "$example android.productFlavors { free { secretSigning { aliasNameKey 'f' } }\n" +
                    "eu { secretSigning { aliasNameKey 'e'; aliasPasswordKey 'k' } } }",
                "storePassword=s\nkeyAlias=a\nkeyPassword=k\nk=k\nf=f\ne=e"
            ).also { System.setOut(stdout) }
        }
        val configs get() = flavored.project.extensions.getByType(ApplicationExtension::class.java).signingConfigs

        /**
         * Only release variants are kept, keyed by variant name, with the signing config's name as
         * the value.
         */
        fun signedWith(build: ExampleBuild.Build) = build.variants.filter { it.buildType == "release" }
            .associate { it.name to (it.signingConfig as SigningConfigImpl).name }
    }

    @Test
    fun `flavors override the project and the earlier dimension wins`() {
        // For freeEu, the file and store password key come from the project. The alias key 'f'
        // comes from free, which beats eu's 'e', and the password key 'k' comes from eu.
        val free = configs.getByName("freeEuReleaseSigning")
        assertEquals(
            listOf(flavored.project.file("release.jks"), "s", "f", "k"),
            listOf(free.storeFile, free.storePassword, free.keyAlias, free.keyPassword)
        )
        // paid sets no alias, so eu's 'e' applies.
        assertEquals("e", configs.getByName("paidEuReleaseSigning").keyAlias)
    }

    /**
     * There is one config per distinct merged setting, plus debug, and freeUs reuses freeEu's.
     */
    @Test
    fun `equal merged settings share the config named after the first`() =
        assertEquals(setOf("debug", "freeEuReleaseSigning", "paidEuReleaseSigning"), configs.names)

    @Test
    fun `an incomplete combination loses its release variant only`() {
        // paidUs gets no password key, so only its release variant is dropped.
        val tasks = flavored.project.tasks.names
        assertTrue("assemblePaidUsDebug" in tasks && "assemblePaidUsRelease" !in tasks)
        assertTrue("'paidUsRelease', missing fields: aliasPasswordKey." in printed.toString())
    }

    @Test
    fun `each release variant is signed with its config`() = assertEquals(
        mapOf(
            "freeEuRelease" to "freeEuReleaseSigning",
            "freeUsRelease" to "freeEuReleaseSigning",
            "paidEuRelease" to "paidEuReleaseSigning"
        ),
        signedWith(flavored)
    )

    /**
     * Debug variants keep their merged settings even when incomplete, with the missing field left
     * null.
     */
    @Test
    fun `each variant carries its merged settings`() = assertEquals(
        MergedSigningConfig(flavored.project.file("release.jks"), "storePassword", "keyAlias", null),
        flavored.variants.single { it.name == "paidUsDebug" }.getExtension(SigningVariantExtension::class.java)!!.config
    )

    @Test
    fun `a build without flavors gets releaseSigning`() =
        assertEquals(mapOf("release" to "releaseSigning"), signedWith(unflavored("storePassword=s\nkeyAlias=a\nk=k")))

    @Test
    fun `a key missing from secrets properties stops the build`() {
        // An empty secrets file leaves every key unresolved, and the root cause carries the
        // provider's message.
        val error = assertThrows<Exception> { unflavored("") }
        assertTrue("no value available" in generateSequence<Throwable>(error) { it.cause }.last().message!!)
    }
}
