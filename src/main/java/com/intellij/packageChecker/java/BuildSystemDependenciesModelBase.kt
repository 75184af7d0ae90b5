/*
 * Caches each build file's declarations by PsiFile, together with the modification count of the
 * subclass's tracker at the time they were computed. A lookup with a different count recomputes
 * through the first registered provider that supports the file. Module declarations are not cached
 * and go to the first provider that supports the module.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.module.Module
import com.intellij.openapi.util.ModificationTracker
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

/**
 * A dependencies model of a build system whose build files a registered BuildFileProvider reads.
 * The declarations of a file are kept until the file's modification tracker changes.
 */
abstract class BuildSystemDependenciesModelBase : ProjectDependenciesModelBase<MutableModuleModel>(
  SupervisorJob() + CoroutineName(BuildSystemDependenciesModelBase::class.java.name)
) {
  private val declarations = ConcurrentHashMap<PsiFile, Pair<Long, List<PackageDeclaration>>>()

  abstract fun getModificationTracker(psiFile: PsiFile): ModificationTracker

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
    // The count is read before computing, so a change during the computation leaves an older count
    // cached and forces a recompute next time.
    val stamp = getModificationTracker(psiFile).modificationCount
    declarations[psiFile]?.let { (cachedStamp, cached) -> if (cachedStamp == stamp) return cached }
    val provider = BuildFileProvider.EP_NAME.getExtensions(psiFile.project).firstOrNull { it.supports(psiFile) }
    // A file that no provider supports caches an empty list as well.
    return (provider?.declaredDependencies(psiFile) ?: emptyList()).also { declarations[psiFile] = stamp to it }
  }

  override fun declaredDependencies(module: Module): List<PackageDeclaration> =
    BuildFileProvider.EP_NAME.getExtensions(module.project).firstOrNull { it.supports(module) }?.declaredDependencies(module) ?: emptyList()

  /**
   * Keeps the module's other state and swaps in only the new dependencies.
   */
  override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>) = module.withDependencies(newDependencies)
}
