// Stand-in for the IDE platform's record of which external system (Gradle, Maven, ...) imported a
// module. Java, as callers call its getter by name.
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.module.Module;

public final class ExternalSystemModulePropertyManager {
  private final Module module;

  private ExternalSystemModulePropertyManager(Module module) {
    this.module = module;
  }

  public static ExternalSystemModulePropertyManager getInstance(Module module) {
    return new ExternalSystemModulePropertyManager(module);
  }

  public String getExternalSystemId() {
    return module.getExternalSystemId();
  }
}
