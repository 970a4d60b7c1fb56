/*
 * Holds the fully qualified class-name string that keys BindsModule's lazy map entry for
 * OnboardingViewModel.
 */
package com.valdario.nextlimit.feature.onboarding;

public final class OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static OnboardingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.valdario.nextlimit.feature.onboarding.OnboardingViewModel";
}
