// Stand-in for the IDE platform's extension points: reads the plug-in's META-INF/plugin.xml for the
// classes registered under an extension point and creates one instance of each per project.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(private val name: String) {
  private val classes: List<Class<*>> by lazy {
    // Only the first META-INF/plugin.xml on the class path is read, unlike the IDE, which gathers
    // extensions from every loaded plug-in.
    val document = javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml")!!.use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
    }
    val extensions = document.getElementsByTagName("extensions")
    (0 until extensions.length).map { extensions.item(it) as Element }.flatMap { group ->
      val children = group.childNodes
      (0 until children.length).map { children.item(it) }.filterIsInstance<Element>()
        .filter { group.getAttribute("defaultExtensionNs") + "." + it.tagName == name }
        .map { Class.forName(it.getAttribute("implementation")) }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun getExtensions(project: Project): List<T> = synchronized(project.extensions) {
    project.extensions[name] ?: classes.map { Project.createInstance(it, project) }.also { project.extensions[name] = it }
  } as List<T>

  fun <V : T> findExtensionOrFail(cls: Class<V>, project: Project): V =
    cls.cast(getExtensions(project).firstOrNull { cls.isInstance(it) } ?: error("No extension ${cls.name} in $name"))
}
