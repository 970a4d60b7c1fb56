/*
 * Builds DiagnosticsViewModel instances for Dagger from seven dependencies. create() stores one
 * Provider per dependency, and each get() asks every provider for a value and hands the seven
 * values to newInstance(), which calls the view model constructor. The factory keeps no state
 * beyond the providers. Whether two view models share, for example, the same OfflineMapManager
 * depends on how each provider is scoped, not on this class.
 */
package com.valdario.nextlimit.feature.settings;

import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.DiagnosticDocumentWriter;
import com.valdario.nextlimit.core.domain.DynamicRoadDataSynchronizer;
import com.valdario.nextlimit.core.domain.GpsReplayController;
import com.valdario.nextlimit.core.domain.NetworkStatusSource;
import com.valdario.nextlimit.core.domain.OfflineMapManager;
import com.valdario.nextlimit.core.domain.SpeedLimitDiagnosticsSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DiagnosticsViewModel_Factory implements Factory<DiagnosticsViewModel> {
  /**
   * Providers are stored instead of values, so every dependency is resolved only when get() runs,
   * once per view model built.
   */
  private final Provider<SpeedLimitDiagnosticsSource> diagnosticsSourceProvider;

  private final Provider<OfflineMapManager> offlineMapManagerProvider;

  private final Provider<DynamicRoadDataSynchronizer> dynamicRoadDataSynchronizerProvider;

  private final Provider<NetworkStatusSource> networkStatusSourceProvider;

  private final Provider<GpsReplayController> gpsReplayControllerProvider;

  private final Provider<DiagnosticDocumentWriter> diagnosticDocumentWriterProvider;

  private final Provider<Clock> clockProvider;

  /**
   * Private, so instances come only from create(). The providers are stored without null checks,
   * so a null one fails with a NullPointerException in get() rather than here.
   */
  private DiagnosticsViewModel_Factory(Provider<SpeedLimitDiagnosticsSource> diagnosticsSourceProvider,
      Provider<OfflineMapManager> offlineMapManagerProvider,
      Provider<DynamicRoadDataSynchronizer> dynamicRoadDataSynchronizerProvider,
      Provider<NetworkStatusSource> networkStatusSourceProvider,
      Provider<GpsReplayController> gpsReplayControllerProvider,
      Provider<DiagnosticDocumentWriter> diagnosticDocumentWriterProvider,
      Provider<Clock> clockProvider) {
    this.diagnosticsSourceProvider = diagnosticsSourceProvider;
    this.offlineMapManagerProvider = offlineMapManagerProvider;
    this.dynamicRoadDataSynchronizerProvider = dynamicRoadDataSynchronizerProvider;
    this.networkStatusSourceProvider = networkStatusSourceProvider;
    this.gpsReplayControllerProvider = gpsReplayControllerProvider;
    this.diagnosticDocumentWriterProvider = diagnosticDocumentWriterProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public DiagnosticsViewModel get() {
    // The providers are called left to right in the constructor's parameter order, so any side
    // effect of resolving one dependency happens before the next. If a provider throws,
    // construction stops and no view model is returned.
    return newInstance(diagnosticsSourceProvider.get(), offlineMapManagerProvider.get(), dynamicRoadDataSynchronizerProvider.get(), networkStatusSourceProvider.get(), gpsReplayControllerProvider.get(), diagnosticDocumentWriterProvider.get(), clockProvider.get());
  }

  /**
   * Called with the same seven providers in this fixed order. Swapping two providers of different
   * types will not compile, because every parameter has a distinct type.
   */
  public static DiagnosticsViewModel_Factory create(
      Provider<SpeedLimitDiagnosticsSource> diagnosticsSourceProvider,
      Provider<OfflineMapManager> offlineMapManagerProvider,
      Provider<DynamicRoadDataSynchronizer> dynamicRoadDataSynchronizerProvider,
      Provider<NetworkStatusSource> networkStatusSourceProvider,
      Provider<GpsReplayController> gpsReplayControllerProvider,
      Provider<DiagnosticDocumentWriter> diagnosticDocumentWriterProvider,
      Provider<Clock> clockProvider) {
    return new DiagnosticsViewModel_Factory(diagnosticsSourceProvider, offlineMapManagerProvider, dynamicRoadDataSynchronizerProvider, networkStatusSourceProvider, gpsReplayControllerProvider, diagnosticDocumentWriterProvider, clockProvider);
  }

  /**
   * Static, so code that already holds the dependencies can build the view model without
   * providers. The arguments go straight to the DiagnosticsViewModel constructor in the same
   * order, with Clock last.
   */
  public static DiagnosticsViewModel newInstance(SpeedLimitDiagnosticsSource diagnosticsSource,
      OfflineMapManager offlineMapManager, DynamicRoadDataSynchronizer dynamicRoadDataSynchronizer,
      NetworkStatusSource networkStatusSource, GpsReplayController gpsReplayController,
      DiagnosticDocumentWriter diagnosticDocumentWriter, Clock clock) {
    return new DiagnosticsViewModel(diagnosticsSource, offlineMapManager, dynamicRoadDataSynchronizer, networkStatusSource, gpsReplayController, diagnosticDocumentWriter, clock);
  }
}
