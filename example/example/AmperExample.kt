/*
 * Builds a project with one Amper module backed by module.yaml under dir and gives it a synced
 * Amper model with one jvm fragment of four Maven notations. It then prints what each dependencies
 * model reports for each module, asks the provider with id "amper" about that file, and rewrites
 * the file's first declaration. All project state is set up before any model or provider is
 * queried.
 */
package example

import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.platform.backend.workspace.VirtualFileUrl
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Drives the Amper model and provider over [dir], a synced copy of example/sample/amper. */
fun amperExample(dir: Path) {
    val project = Project(dir)
    val file = VirtualFile(dir.resolve("module.yaml"))
    ModuleManager.getInstance(project).addModule(Module("app.jvm", project, file))
    AmperProjectManager.getInstance(project).isAmperProject = true
    // Amper adds kotlin-stdlib itself; no file declares it.
    val notations = listOf("com.squareup.okhttp3:okhttp:4.12.0", "org.jetbrains.kotlinx:kotlinx-coroutines-core:1.10.2",
        "org.junit.jupiter:junit-jupiter:5.10.1", "org.jetbrains.kotlin:kotlin-stdlib:2.2.0").map { AmperModel.Fragment.Notation.MavenDependency(it) }
    // The third argument, "app.jvm", is the same name as the module registered above.
    val fragment = AmperModel.Fragment("jvm", notations, "app.jvm")
    // The module URL is a URI string of the same module.yaml path that the VirtualFile wraps.
    project.syncedAmperModel = AmperModel(listOf(AmperModel.Module("app", VirtualFileUrl(dir.resolve("module.yaml").toUri().toString()), listOf(fragment))))

    for (model in ProjectDependenciesModels.getInstance(project).models) {
        // runBlocking holds this thread until the model's modules are ready.
        for (module in runBlocking { model.awaitModules() }) {
            println("${model.javaClass.simpleName}: ${module.id}")
            // A context with no file prints "null" in place of a name.
            module.dependencies.forEach { println("  ${it.pkg} in ${it.context.file?.name}") }
        }
    }
    // first throws NoSuchElementException if no registered provider has the id "amper".
    val provider = BuildFileProvider.EP_NAME.getExtensions(project).first { it.id == "amper" }
    val psiFile = file.findPsiFile(project)!!
    val declared = provider.declaredDependencies(psiFile)
    // getRoots gets an empty package list, and only the root packages (the keys) are printed.
    println("Imported: ${provider.importedPackages(psiFile).map { it.name }}; roots: ${provider.getRoots(psiFile, emptyList()).keys.map { it.name }}")
    println("Declared in module.yaml: ${declared.map { it.psiElement?.text }}")
    // declared[0] is the first notation found in module.yaml, and indexing throws if there is
    // none.
    provider.updatePackageDeclaration(psiFile, declared[0].pkg, "4.12.1")
    println("module.yaml after updating okhttp to 4.12.1:\n${file.readText()}")
    project.dispose()
}
