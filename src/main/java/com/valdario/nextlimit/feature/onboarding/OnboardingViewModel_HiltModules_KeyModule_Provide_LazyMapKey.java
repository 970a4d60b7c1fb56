/*
 * Holds the fully qualified class-name string that keys KeyModule's lazy map entry for
 * OnboardingViewModel.
 */
package com.valdario.nextlimit.feature.onboarding;

public final class OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OnboardingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.onboarding.OnboardingViewModel";
}
