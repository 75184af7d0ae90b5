/*
 * Builds the package checker's dependency model for Amper projects from the synced Amper model,
 * and rebuilds it through refresh after each successful Amper sync. Each pair of Amper module and
 * fragment that maps to a platform module and has a build file becomes one module model. Its
 * dependencies are the fragment's Maven packages that can be traced to a declaration, which may be
 * reached by following links from the build file. Declaration lookups read PSI under read actions,
 * and the instance lives until the package checker's project disposable is disposed.
 */
package com.intellij.packageChecker.amper

import com.intellij.amper.findAmperModuleFile
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.findPlatformModuleForFragment
import com.intellij.amper.isAmperFile
import com.intellij.amper.isAmperModule
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperProjectFile
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.java.BuildSystemDependenciesModelBase
import com.intellij.packageChecker.java.ProjectDependenciesModels
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.Package
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.DependencyContext
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

internal class AmperProjectDependenciesModel(private val project: Project): BuildSystemDependenciesModelBase() {
    /**
     * The message bus connection is bound to this instance, so it is dropped once the instance is
     * disposed together with the package checker disposable registered below.
     */
    init {
        refreshOnAmperSync()
        init()

        Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    }

    private fun refreshOnAmperSync() {
        project.messageBus.connect(this).subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
            override fun syncFinishedSuccessfully(task: AmperSyncTaskDescriptor) {
                refresh(project)
            }
        })
    }

    /**
     * Besides native Amper projects, a Gradle project counts when its guessed root directory holds
     * an Amper module or project file. A null root gives false.
     */
    override fun supports(project: Project): Boolean {
        return AmperProjectManager.getInstance(project).isAmperProject ||
                isGradleBasedAmperProject(ProjectUtil.guessProjectDir(project))
    }

    /** Check for a Gradle project whose root directory contains Amper files */
    private fun isGradleBasedAmperProject(file: VirtualFile?) = file != null &&
            ProjectDependenciesModels.isProjectOfSystem(project, ProjectDependenciesModels.GRADLE_SYSTEM_ID) &&
            file.isAmperProject

    /**
     * For a directory, only its direct children are checked, not nested folders. A plain file is
     * checked itself.
     */
    private val VirtualFile.isAmperProject get() = if (isDirectory) children.any { it.isAmperFile } else isAmperFile

    private val VirtualFile.isAmperFile get() = isAmperModuleFile() || isAmperProjectFile()

    override fun supports(psiFile: PsiFile): Boolean {
        return psiFile.isAmperFile
    }

    override fun supports(module: Module): Boolean {
        return module.isAmperModule
    }

    override fun getModificationTracker(psiFile: PsiFile): ModificationTracker {
        return AmperFilesModificationTracker.getInstance(psiFile.project)
    }

    /**
     * Returns an empty list until a synced Amper model exists.
     */
    override fun getAllModules(): Iterable<MutableModuleModel> {
        val result = mutableListOf<MutableModuleModel>()

        val amperModel = project.syncedAmperModel ?: return emptyList()
        for (amperModule in amperModel.modules) {
            for (fragment in amperModule.fragments) {
                val platformModule = fragment.findPlatformModuleForFragment(project)
                if (platformModule == null) {
                    LOG.warn("Couldn't find platform module for Amper module ${amperModule.name} and fragment ${fragment.name}")
                    continue
                }
                val buildFile = findBuildFile(amperModule)
                if (buildFile == null) {
                    LOG.warn("Couldn't find build file for Amper module ${amperModule.name}")
                    continue
                }
                // The name joins module and fragment, so module app with fragment jvm becomes
                // app.jvm. Pairs lacking a platform module or a build file were skipped with a
                // warning above.
                val newModel = MutableModuleModel(
                    amperModule.name + "." + fragment.name,
                    platformModule,
                    buildFile,
                    findDependencies(platformModule, buildFile),
                    project
                )
                result += newModel
            }
        }

        return result
    }

    private fun findBuildFile(amperModule: AmperModel.Module): VirtualFile? =
        amperModule.sourceFileUrl?.virtualFile

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        return psiFile.getOrFindDeclaredDependenciesInFileOnly()
    }

    /**
     * Unlike the file variant, this includes declarations reached by following links from the
     * module file.
     */
    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        val amperModuleFile = module.findAmperModuleFile() ?: return emptyList()
        return findDeclaredDependenciesFollowingLinks(project, amperModuleFile)
    }

    /**
     * Only Maven dependencies whose package resolves to a declaration are kept. Results go into a
     * set, and each Dependency gets an empty set of transitive packages.
     */
    private fun findDependencies(platformModule: Module, buildFile: VirtualFile): Set<Dependency> {
        val dependencies = mutableSetOf<Dependency>()

        val fragment = platformModule.findFragmentForPlatformModule() ?: return emptySet()
        val deps = fragment.externalDependencies.filterIsInstance<AmperModel.Fragment.Notation.MavenDependency>()

        for (dep in deps) {
            val pkg = createPackage(project, dep) ?: continue
            // sourceBuildFile is the file that actually holds the declaration, which may differ
            // from buildFile when the declaration was reached through a link.
            val (_, sourceBuildFile) = findPackageDeclaration(project, buildFile, pkg) ?: continue

            // The lambda looks the declaration up again on demand, giving the PSI element for the
            // file, module and package it is passed.
            val dependencyContext = DependencyContext(project, platformModule, sourceBuildFile) { file, m, p ->
                findPackageDeclaration(m.project, file, p)?.first
            }

            dependencies += Dependency(pkg, emptySet(), dependencyContext)
        }

        return dependencies
    }

    /**
     * Takes the first matching declaration. A missing declaration, PSI element or containing file
     * gives null, and both PSI reads run under a read action.
     */
    private fun findPackageDeclaration(project: Project, buildFile: VirtualFile, packageToFind: Package): Pair<PsiElement, VirtualFile>? {
        val declaration = findDeclaredDependenciesFollowingLinks(project, buildFile).firstOrNull {
            it.pkg.matches(packageToFind)
        } ?: return null
        val declaredDependencyPsiElement = runReadAction { declaration.psiElement } ?: return null
        val declaredDependencyElementFile = runReadAction { declaredDependencyPsiElement.containingFile } ?: return null

        return declaredDependencyPsiElement to declaredDependencyElementFile.virtualFile
    }

    companion object {
        private val LOG = logger<AmperProjectDependenciesModel>()
    }
}
