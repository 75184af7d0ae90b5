// Stand-in for the IDE platform's ReadAction. Java, as callers rely on Java's nullability: a lambda
// may answer null for a declared non-null result. There is no lock to take here; it runs the action.
package com.intellij.openapi.application;

public final class ReadAction {
  public interface Computation<T, E extends Throwable> {
    T compute() throws E;
  }

  public static <T, E extends Throwable> T compute(Computation<T, E> action) throws E {
    return action.compute();
  }
}
