/*
 * Adapts CoreDataModule.provideCommunityReportingService to Dagger's Factory interface. create
 * stores providers for a DrivingAssistService and a CommunityReportRepository. Each get reads both
 * and passes them to the static provide method, which calls the module and rejects a null result.
 */
package com.valdario.nextlimit.core.data.di;

import com.valdario.nextlimit.core.domain.CommunityReportRepository;
import com.valdario.nextlimit.core.domain.CommunityReportingService;
import com.valdario.nextlimit.core.domain.DrivingAssistService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CoreDataModule_ProvideCommunityReportingServiceFactory implements Factory<CommunityReportingService> {
  private final Provider<DrivingAssistService> drivingAssistServiceProvider;

  private final Provider<CommunityReportRepository> repositoryProvider;

  private CoreDataModule_ProvideCommunityReportingServiceFactory(
      Provider<DrivingAssistService> drivingAssistServiceProvider,
      Provider<CommunityReportRepository> repositoryProvider) {
    this.drivingAssistServiceProvider = drivingAssistServiceProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CommunityReportingService get() {
    // The driving-assist service is requested before the repository, and both are fetched on every
    // call rather than cached here.
    return provideCommunityReportingService(drivingAssistServiceProvider.get(), repositoryProvider.get());
  }

  public static CoreDataModule_ProvideCommunityReportingServiceFactory create(
      Provider<DrivingAssistService> drivingAssistServiceProvider,
      Provider<CommunityReportRepository> repositoryProvider) {
    return new CoreDataModule_ProvideCommunityReportingServiceFactory(drivingAssistServiceProvider, repositoryProvider);
  }

  public static CommunityReportingService provideCommunityReportingService(
      DrivingAssistService drivingAssistService, CommunityReportRepository repository) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null service never reaches the caller.
    return Preconditions.checkNotNullFromProvides(CoreDataModule.INSTANCE.provideCommunityReportingService(drivingAssistService, repository));
  }
}
