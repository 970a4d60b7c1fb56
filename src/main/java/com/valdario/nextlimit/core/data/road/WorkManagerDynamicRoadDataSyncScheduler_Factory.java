/*
 * Creates WorkManagerDynamicRoadDataSyncScheduler objects for Dagger from a WorkManager and a
 * RoadDataEndpoint. create() stores the two providers. get() resolves them on every call and
 * passes the resulting WorkManager and endpoint to newInstance, which constructs the scheduler.
 */
package com.valdario.nextlimit.core.data.road;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerDynamicRoadDataSyncScheduler_Factory implements Factory<WorkManagerDynamicRoadDataSyncScheduler> {
  private final Provider<WorkManager> workManagerProvider;

  private final Provider<RoadDataEndpoint> endpointProvider;

  private WorkManagerDynamicRoadDataSyncScheduler_Factory(Provider<WorkManager> workManagerProvider,
      Provider<RoadDataEndpoint> endpointProvider) {
    this.workManagerProvider = workManagerProvider;
    this.endpointProvider = endpointProvider;
  }

  @Override
  public WorkManagerDynamicRoadDataSyncScheduler get() {
    // Resolving the providers here rather than in the constructor means WorkManager is not
    // requested until a scheduler is actually needed.
    return newInstance(workManagerProvider.get(), endpointProvider.get());
  }

  public static WorkManagerDynamicRoadDataSyncScheduler_Factory create(
      Provider<WorkManager> workManagerProvider, Provider<RoadDataEndpoint> endpointProvider) {
    return new WorkManagerDynamicRoadDataSyncScheduler_Factory(workManagerProvider, endpointProvider);
  }

  public static WorkManagerDynamicRoadDataSyncScheduler newInstance(WorkManager workManager,
      RoadDataEndpoint endpoint) {
    return new WorkManagerDynamicRoadDataSyncScheduler(workManager, endpoint);
  }
}
