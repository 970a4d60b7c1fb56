/*
 * Builds DrivingSessionUiStateAggregator for Dagger from a DrivingSessionUiInputs, a Clock and a
 * CoroutineScope. get resolves all three providers and passes them to newInstance, which calls the
 * aggregator's constructor.
 */
package com.valdario.nextlimit.service.driving;

import com.valdario.nextlimit.core.domain.Clock;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class DrivingSessionUiStateAggregator_Factory implements Factory<DrivingSessionUiStateAggregator> {
  private final Provider<DrivingSessionUiInputs> inputsProvider;

  private final Provider<Clock> clockProvider;

  /**
   * The scope comes from whatever CoroutineScope binding the component supplies. This factory does
   * not create or cancel it.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private DrivingSessionUiStateAggregator_Factory(Provider<DrivingSessionUiInputs> inputsProvider,
      Provider<Clock> clockProvider, Provider<CoroutineScope> scopeProvider) {
    this.inputsProvider = inputsProvider;
    this.clockProvider = clockProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public DrivingSessionUiStateAggregator get() {
    // The inputs are resolved first, so any failure while building DrivingSessionUiInputs surfaces
    // before the Clock or scope is requested.
    return newInstance(inputsProvider.get(), clockProvider.get(), scopeProvider.get());
  }

  public static DrivingSessionUiStateAggregator_Factory create(
      Provider<DrivingSessionUiInputs> inputsProvider, Provider<Clock> clockProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new DrivingSessionUiStateAggregator_Factory(inputsProvider, clockProvider, scopeProvider);
  }

  public static DrivingSessionUiStateAggregator newInstance(
      DrivingSessionUiInputs inputs,
      Clock clock,
      CoroutineScope scope) {
    return new DrivingSessionUiStateAggregator(inputs, clock, scope);
  }
}
