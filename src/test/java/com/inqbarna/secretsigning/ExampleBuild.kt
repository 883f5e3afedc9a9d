package com.inqbarna.secretsigning

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.impl.SigningConfigImpl
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.GradleVersion
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.system.exitProcess

// Stands in for a Gradle build, which can't be had here: runs the build in a folder with ProjectBuilder.
object ExampleBuild {

    class Build(val project: Project, val variants: List<ApplicationVariant>)

    init {
        // Gradle finds its modules by file name on java.class.path. Link each name that the
        // gradle-api jar asks for to that jar.
        val api = File(ProjectBuilder::class.java.protectionDomain.codeSource.location.toURI())
        val dir = Files.createTempDirectory("gradle")
        val links = ZipFile(api).use { zip ->
            zip.entries().toList().filter { it.name.endsWith("-classpath.properties") }.flatMap {
                val module = it.name.replace("classpath.properties", GradleVersion.current().version)
                val props = Properties().apply { zip.getInputStream(it).use(::load) }
                props.getProperty("runtime").split(',') + "$module.jar"
            }
        }.filter(String::isNotEmpty).toSet().map { Files.createSymbolicLink(dir.resolve(it), api.toPath()) }
        val classPath = listOf(System.getProperty("java.class.path")) + links
        System.setProperty("java.class.path", classPath.joinToString(File.pathSeparator))
    }

    fun evaluate(dir: File): Build {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        // AGP 9 asks for Gradle 9.1, and 8.11.1 is the newest served.
        project.extensions.extraProperties["android.overrideVersionCheck"] = "true"
        project.apply(mapOf("from" to File(dir, "build.gradle")))
        val variants = mutableListOf<ApplicationVariant>()
        project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
            .onVariants { variants += it }
        (project as ProjectInternal).evaluate()
        return Build(project, variants)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        for (variant in evaluate(File(args[0]).absoluteFile).variants.filter { it.buildType == "release" }) {
            val signing = variant.signingConfig as SigningConfigImpl
            println("${variant.name}: ${signing.name}, ${signing.storeFile.get()}, ${signing.keyAlias.get()}")
        }
        // Gradle's worker threads would keep the JVM running.
        exitProcess(0)
    }
}
