// Stand-in for the IDE platform's project: its folder, message bus, services and the extension
// instances created for it; ProjectUtil and ModuleListener answer from it. Disposing the project
// disposes its services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Function
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import java.nio.file.Path

class Project(val basePath: Path) {
  val messageBus = MessageBus()
  private val services = LinkedHashMap<Class<*>, Any>()
  internal val extensions = HashMap<String, List<Any>>()

  @Volatile
  var isDisposed = false
    private set

  fun <T : Any> getService(cls: Class<T>): T = synchronized(services) {
    cls.cast(services[cls] ?: createInstance(cls, this).also { services[cls] = it })
  }

  fun dispose() {
    isDisposed = true
    synchronized(services) { services.values.toList() }.asReversed().filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
  }

  companion object {
    /** Creates a class with its Project constructor, or with no arguments where it has none. */
    fun <T : Any> createInstance(cls: Class<T>, project: Project): T {
      val withProject = cls.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
      return cls.cast(withProject?.apply { isAccessible = true }?.newInstance(project)
                      ?: cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
    }
  }
}

object ProjectUtil {
  fun guessProjectDir(project: Project): VirtualFile? = VirtualFile(project.basePath).takeIf { it.isValid }

  fun getModules(project: Project): Array<Module> = ModuleManager.getInstance(project).modules
}

interface ModuleListener {
  fun modulesAdded(project: Project, modules: List<Module>) {}

  fun moduleRemoved(project: Project, module: Module) {}

  fun modulesRenamed(project: Project, modules: List<Module>, oldNameProvider: Function<in Module, String>) {}

  companion object {
    @JvmField
    val TOPIC = Topic(ModuleListener::class.java)
  }
}
