/*
 * Contract a component implements to inject dependencies into the NextLimitApplication.
 */
package com.valdario.nextlimit;

public interface NextLimitApplication_GeneratedInjector {
  void injectNextLimitApplication(NextLimitApplication nextLimitApplication);
}
