/*
 * Declares a single method that takes a NextLimitCarAppService and injects its fields.
 */
package com.valdario.nextlimit.auto;

public interface NextLimitCarAppService_GeneratedInjector {
  void injectNextLimitCarAppService(NextLimitCarAppService nextLimitCarAppService);
}
