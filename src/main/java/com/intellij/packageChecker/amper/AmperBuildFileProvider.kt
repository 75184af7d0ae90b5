/*
 * Reports Maven dependencies of Amper module files to the package checker and rewrites their
 * declarations. Imported packages and roots come from the synced Amper model: the code walks a
 * module's fragments and turns each Maven notation into a Package. Declared dependencies and
 * version updates work on the declarations found in the build file itself.
 */
package com.intellij.packageChecker.amper

import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.findAmperModuleForModuleFile
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.isAmperFile
import com.intellij.amper.isAmperModule
import com.intellij.amper.project.entities.AmperModel
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Package
import com.intellij.psi.PsiFile

internal class AmperBuildFileProvider(private val project: Project) : BuildFileProvider {

    override val id: String = "amper"

    override fun supports(file: PsiFile): Boolean = file.isAmperFile

    override fun supports(module: Module): Boolean = module.isAmperModule

    /**
     * Collects the Maven packages of every fragment of the module that owns this file. A package
     * used by several fragments appears once per fragment, and a file with no Amper module gives
     * an empty list.
     */
    override fun importedPackages(file: PsiFile): List<Package> {
        val module = file.findAmperModuleForModuleFile() ?: return emptyList()
        return buildList {
            for (fragment in module.fragments) {
                addAll(findPackagesForFragment(fragment))
            }
        }
    }

    /**
     * Other notation kinds are skipped, and dependencies for which createPackage gives null are
     * dropped.
     */
    private fun findPackagesForFragment(fragment: AmperModel.Fragment): List<Package> {
        return fragment.externalDependencies
            .filterIsInstance<AmperModel.Fragment.Notation.MavenDependency>()
            .mapNotNull { createPackage(project, it) }
    }

    override fun importedPackages(module: Module): List<Package> {
        // here we assume the module is a platform-specific module of a single fragment
        val fragment = module.findFragmentForPlatformModule() ?: return emptyList()
        return findPackagesForFragment(fragment)
    }

    override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> {
        return file.getOrFindDeclaredDependenciesInFileOnly()
    }

    /**
     * Edits only the first declaration in this file whose package matches. When none matches, or
     * the match has no PSI element, a warning is logged and the file stays unchanged.
     */
    override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
        val dependency = file.getOrFindDeclaredDependenciesInFileOnly().firstOrNull { it.pkg.matches(pkg) }
        val oldElement = dependency?.psiElement
        if (oldElement == null) {
            LOG.warn("Dependency $dependency not found in $file")
            return
        }

        // For namespace org.example, name lib and version 2.0 this gives org.example:lib:2.0.
        val newCoordinates = "${pkg.namespace}:${pkg.name}:${version}"

        oldElement.replaceWithDependency(newCoordinates)
    }

    /**
     * Each direct Maven dependency of any fragment becomes its own root with an empty set. A
     * package declared in several fragments is put only once, because later puts overwrite the
     * same key.
     */
    override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, Set<Package>> {
        // we don't have transitive dependencies yet, so here we return only files direct dependencies.

        val module = file.findAmperModuleForModuleFile() ?: return emptyMap()
        return buildMap {
            for (fragment in module.fragments) {
                val deps = fragment.externalDependencies.filterIsInstance<AmperModel.Fragment.Notation.MavenDependency>()
                deps.mapNotNull { createPackage(project, it) }.onEach { put(it, emptySet()) }
            }
        }
    }

    companion object {
        val LOG = logger<AmperBuildFileProvider>()
    }
}
