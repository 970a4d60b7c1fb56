/*
 * Fills two fields of NextLimitApplication, workerFactory and dynamicRoadDataSyncScheduler, from
 * two providers given to create. Each injectMembers call takes one value from each provider,
 * worker factory first, and stores it through the static helpers.
 */
package com.valdario.nextlimit;

import com.valdario.nextlimit.core.data.offline.NextLimitWorkerFactory;
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NextLimitApplication_MembersInjector implements MembersInjector<NextLimitApplication> {
  private final Provider<NextLimitWorkerFactory> workerFactoryProvider;

  private final Provider<DynamicRoadDataSyncScheduler> dynamicRoadDataSyncSchedulerProvider;

  /**
   * Private, so instances come only from create.
   */
  private NextLimitApplication_MembersInjector(
      Provider<NextLimitWorkerFactory> workerFactoryProvider,
      Provider<DynamicRoadDataSyncScheduler> dynamicRoadDataSyncSchedulerProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.dynamicRoadDataSyncSchedulerProvider = dynamicRoadDataSyncSchedulerProvider;
  }

  /**
   * Calls get on each provider on every injection, so scoping of the returned values depends on
   * how the providers are bound.
   */
  @Override
  public void injectMembers(NextLimitApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectDynamicRoadDataSyncScheduler(instance, dynamicRoadDataSyncSchedulerProvider.get());
  }

  public static MembersInjector<NextLimitApplication> create(
      Provider<NextLimitWorkerFactory> workerFactoryProvider,
      Provider<DynamicRoadDataSyncScheduler> dynamicRoadDataSyncSchedulerProvider) {
    return new NextLimitApplication_MembersInjector(workerFactoryProvider, dynamicRoadDataSyncSchedulerProvider);
  }

  /**
   * Writes the field directly, so the field must not be private in NextLimitApplication.
   */
  public static void injectWorkerFactory(NextLimitApplication instance,
      NextLimitWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectDynamicRoadDataSyncScheduler(NextLimitApplication instance,
      DynamicRoadDataSyncScheduler dynamicRoadDataSyncScheduler) {
    instance.dynamicRoadDataSyncScheduler = dynamicRoadDataSyncScheduler;
  }
}
