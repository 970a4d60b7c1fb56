/*
 * Wires the app's object graph with Dagger and Hilt. A root singleton component keeps one provider
 * field per application-wide binding. Child components for retained activity state, activities,
 * fragments, views, view models and services are built from it and read its providers directly.
 * Each binding comes from a SwitchingProvider whose integer id selects a constructor or module
 * call, and DoubleCheck wrappers make most of them build once on first get() and return that
 * instance afterwards. Construction only assigns provider fields; objects come into being later,
 * when an entry point is injected or a view model is requested from the class-keyed provider map.
 */
package com.valdario.nextlimit;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.WorkManager;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.valdario.nextlimit.auto.NextLimitCarAppService;
import com.valdario.nextlimit.auto.NextLimitCarAppService_MembersInjector;
import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusController;
import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusGatewayFactory;
import com.valdario.nextlimit.core.data.audio.AudioFocusGatewayFactory;
import com.valdario.nextlimit.core.data.car.AndroidCarConnectionGatewayFactory;
import com.valdario.nextlimit.core.data.car.AndroidCarConnectionMonitor;
import com.valdario.nextlimit.core.data.car.CarConnectionGatewayFactory;
import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider;
import com.valdario.nextlimit.core.data.di.CoreDataModule_ProvideClockFactory;
import com.valdario.nextlimit.core.data.di.CoreDataModule_ProvideCommunityReportingServiceFactory;
import com.valdario.nextlimit.core.data.di.CoreDataModule_ProvideDriveSessionRepositoryFactory;
import com.valdario.nextlimit.core.data.di.CoreDataModule_ProvideOfflineDataEndpointFactory;
import com.valdario.nextlimit.core.data.di.CoreDataModule_ProvideRoadDataEndpointFactory;
import com.valdario.nextlimit.core.data.di.OfflineMapModule_Companion_ProvideWorkManagerFactory;
import com.valdario.nextlimit.core.data.di.UserPreferencesModule_ProvideUserPreferencesDataStoreFactory;
import com.valdario.nextlimit.core.data.di.UserPreferencesModule_ProvideUserPreferencesRepositoryFactory;
import com.valdario.nextlimit.core.data.diagnostics.AndroidDiagnosticDocumentWriter;
import com.valdario.nextlimit.core.data.diagnostics.AndroidNetworkStatusSource;
import com.valdario.nextlimit.core.data.location.AndroidLocationSource;
import com.valdario.nextlimit.core.data.location.AndroidTraceDocumentReader;
import com.valdario.nextlimit.core.data.location.ReplayableLocationSource;
import com.valdario.nextlimit.core.data.offline.HttpDatasetPackageSource;
import com.valdario.nextlimit.core.data.offline.NextLimitWorkerFactory;
import com.valdario.nextlimit.core.data.offline.OfflineCatalogRepository;
import com.valdario.nextlimit.core.data.offline.OfflineDataEndpoint;
import com.valdario.nextlimit.core.data.offline.OfflineDatasetInstaller;
import com.valdario.nextlimit.core.data.offline.OfflineDatasetValidator;
import com.valdario.nextlimit.core.data.offline.OfflineMapStateStore;
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineMapManager;
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineUpdateScheduler;
import com.valdario.nextlimit.core.data.permission.AndroidPermissionManager;
import com.valdario.nextlimit.core.data.road.DefaultDynamicRoadDataSynchronizer;
import com.valdario.nextlimit.core.data.road.DynamicRoadDataRemoteSource;
import com.valdario.nextlimit.core.data.road.FileCommunityReportRepository;
import com.valdario.nextlimit.core.data.road.FileDynamicRoadDataRepository;
import com.valdario.nextlimit.core.data.road.HttpDynamicRoadDataRemoteSource;
import com.valdario.nextlimit.core.data.road.RoadDataEndpoint;
import com.valdario.nextlimit.core.data.road.WorkManagerDynamicRoadDataSyncScheduler;
import com.valdario.nextlimit.core.data.speech.AndroidSpeechEngine;
import com.valdario.nextlimit.core.data.speech.AndroidTextToSpeechGatewayFactory;
import com.valdario.nextlimit.core.domain.Clock;
import com.valdario.nextlimit.core.domain.CommunityReportingService;
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine;
import com.valdario.nextlimit.core.domain.DecelerationAdvisor;
import com.valdario.nextlimit.core.domain.DispatcherProvider;
import com.valdario.nextlimit.core.domain.DriveSessionRepository;
import com.valdario.nextlimit.core.domain.OfflineDatasetImporter;
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine;
import com.valdario.nextlimit.core.domain.PermissionManager;
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine;
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine;
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine;
import com.valdario.nextlimit.core.domain.UserPreferencesRepository;
import com.valdario.nextlimit.core.model.DrivingAssistConfiguration;
import com.valdario.nextlimit.feature.dashboard.DashboardViewModel;
import com.valdario.nextlimit.feature.dashboard.DashboardViewModel_HiltModules;
import com.valdario.nextlimit.feature.dashboard.DashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.dashboard.DashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.driving.DrivingViewModel;
import com.valdario.nextlimit.feature.driving.DrivingViewModel_HiltModules;
import com.valdario.nextlimit.feature.driving.DrivingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.driving.DrivingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.onboarding.OnboardingViewModel;
import com.valdario.nextlimit.feature.onboarding.OnboardingViewModel_HiltModules;
import com.valdario.nextlimit.feature.onboarding.OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.onboarding.OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.settings.AboutViewModel;
import com.valdario.nextlimit.feature.settings.AboutViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.AboutViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.settings.AboutViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.settings.DiagnosticsViewModel;
import com.valdario.nextlimit.feature.settings.DiagnosticsViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.settings.DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.settings.GpsReplayViewModel;
import com.valdario.nextlimit.feature.settings.GpsReplayViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.GpsReplayViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.settings.GpsReplayViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.settings.OfflineMapsViewModel;
import com.valdario.nextlimit.feature.settings.OfflineMapsViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.OfflineMapsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.settings.OfflineMapsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.settings.SettingsViewModel;
import com.valdario.nextlimit.feature.settings.SettingsViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulationRunner;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorDebugModule_ProvideSimulatorAnnouncementEngineFactory;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.valdario.nextlimit.provider.osm.OfflineDrivingAssistService;
import com.valdario.nextlimit.provider.osm.OsmProviderModule_Companion_ProvideDecelerationAdvisorFactory;
import com.valdario.nextlimit.provider.osm.OsmProviderModule_Companion_ProvideDrivingAssistConfigurationFactory;
import com.valdario.nextlimit.provider.osm.OsmProviderModule_Companion_ProvideHorizonAnalyzerFactory;
import com.valdario.nextlimit.provider.osm.OsmSpeedLimitProvider;
import com.valdario.nextlimit.provider.osm.confidence.DrivingConfidenceCalculator;
import com.valdario.nextlimit.provider.osm.debug.AndroidOsmDebugLogger;
import com.valdario.nextlimit.provider.osm.debug.SpeedLimitDebugLogger;
import com.valdario.nextlimit.provider.osm.eta.TravelTimeEstimator;
import com.valdario.nextlimit.provider.osm.horizon.HorizonAnalyzer;
import com.valdario.nextlimit.provider.osm.matching.StatefulMapMatcher;
import com.valdario.nextlimit.provider.osm.rules.CountrySpeedRulesRegistry;
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver;
import com.valdario.nextlimit.provider.osm.storage.AndroidRoadSegmentStore;
import com.valdario.nextlimit.provider.osm.storage.PbfOfflineDatasetImporter;
import com.valdario.nextlimit.service.driving.AudioAnnouncementCoordinator;
import com.valdario.nextlimit.service.driving.DataStoreDrivingSessionRuntimeStore;
import com.valdario.nextlimit.service.driving.DrivingAnnouncementPipeline;
import com.valdario.nextlimit.service.driving.DrivingForegroundService;
import com.valdario.nextlimit.service.driving.DrivingForegroundService_MembersInjector;
import com.valdario.nextlimit.service.driving.DrivingNotificationManager;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideCurrentSpeedLimitAnnouncementEngineFactory;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideDrivingCoordinatorScopeFactory;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideDrivingSessionDataStoreFactory;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideOverspeedAnnouncementEngineFactory;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideReleaseAnnouncementEngineFactory;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideRuntimeStoreFactory;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideSafetyZoneAnnouncementEngineFactory;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule_ProvideSpeedAnnouncementEngineFactory;
import com.valdario.nextlimit.service.driving.DrivingSessionController;
import com.valdario.nextlimit.service.driving.DrivingSessionCoordinator;
import com.valdario.nextlimit.service.driving.DrivingSessionRuntimeStore;
import com.valdario.nextlimit.service.driving.DrivingSessionTerminalStore;
import com.valdario.nextlimit.service.driving.DrivingSessionUiInputs;
import com.valdario.nextlimit.service.driving.DrivingSessionUiStateAggregator;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

/**
 * Holds the static builder entry point and the nested builder and component classes. The private
 * constructor means the outer class is never instantiated, and all state lives in the
 * SingletonCImpl that Builder.build() returns.
 */
public final class DaggerNextLimitApplication_HiltComponents_SingletonC {
  private DaggerNextLimitApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new, empty Builder on each call. The caller must supply an ApplicationContextModule
   * before calling build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one module the root component requires. Passing null to the setter fails at once
   * with a NullPointerException from Preconditions.checkNotNull. Never calling the setter is
   * caught only in build(), which throws IllegalStateException through checkBuilderRequirement.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // The module is stored, not copied. SingletonCImpl later reads the application Context from
      // it each time a binding needs one.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Each call creates a separate SingletonCImpl, so calling build() twice gives two independent
     * graphs. Each graph then has its own Clock, repositories, DataStores, WorkManager handle and
     * every other DoubleCheck-cached instance.
     */
    public NextLimitApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds the component that holds state kept across an activity's configuration changes. It
   * keeps the root so the retained component can reach singleton providers. The
   * SavedStateHandleHolder is mandatory: build() throws IllegalStateException if it was never set.
   */
  private static final class ActivityRetainedCBuilder implements NextLimitApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // Rejects null right away, so a missing holder shows up here rather than later inside the
      // retained component.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public NextLimitApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Carries both ancestor components, so the ActivityCImpl it builds can reach singleton and
   * retained bindings and pass them on to its fragment, view and view model builders. Only the
   * Activity changes from one build to the next, and it must be set before build().
   */
  private static final class ActivityCBuilder implements NextLimitApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public NextLimitApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      // The Activity instance is handed to the constructor but is not needed by any binding
      // ActivityCImpl provides. MainActivity's only dependency comes from the singleton component.
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Same pattern one level deeper. ActivityCImpl.fragmentComponentBuilder() fixes the three
   * ancestors when it creates the builder, and only the Fragment varies per build. A missing
   * Fragment makes build() throw IllegalStateException.
   */
  private static final class FragmentCBuilder implements NextLimitApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public NextLimitApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Builds the component for views attached directly to an activity. Its parents are the activity
   * chain with no fragment, which is what separates it from ViewWithFragmentCBuilder.
   */
  private static final class ViewCBuilder implements NextLimitApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public NextLimitApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Builds the component for views that live inside a fragment. It therefore also carries the
   * FragmentCImpl it was obtained from, in addition to the activity chain.
   */
  private static final class ViewWithFragmentCBuilder implements NextLimitApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public NextLimitApplication_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Parents are the singleton and retained components, not an activity, so a view model component
   * built here is tied to retained state rather than to one activity instance. Both the
   * SavedStateHandle and the ViewModelLifecycle are required. build() checks them in that order
   * and throws IllegalStateException for the first one that is missing.
   */
  private static final class ViewModelCBuilder implements NextLimitApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // The setter parameter is named handle but fills the savedStateHandle field. Null is
      // rejected immediately with a NullPointerException.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public NextLimitApplication_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Services are attached directly to the root component, so the ServiceCImpl built here sees only
   * singleton bindings and no activity or retained state.
   */
  private static final class ServiceCBuilder implements NextLimitApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public NextLimitApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Provides no bindings of its own and only stores its ancestors. The self-reference field
   * follows the same shape as the other components, which pass this to the builders they create.
   */
  private static final class ViewWithFragmentCImpl extends NextLimitApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Owns no providers. Fragments resolve view models through their activity's factory, so a
   * fragment and its activity use the same key set and the same retained parent.
   */
  private static final class FragmentCImpl extends NextLimitApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates to the activity component, which builds a fresh factory holding a new
      // ViewModelCBuilder on each call.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Each call returns a new builder that shares this fragment's ancestors and this fragment
      // component as parent.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Stores the activity chain for views outside fragments and exposes no bindings.
   */
  private static final class ViewCImpl extends NextLimitApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Injects MainActivity and supplies the view model factory for activities and, through
   * FragmentCImpl, for fragments. It caches nothing, so everything it hands out comes from the
   * singleton or retained components.
   */
  private static final class ActivityCImpl extends NextLimitApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // Delegates to injectMainActivity2 and discards the returned instance.
      injectMainActivity2(mainActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Pairs the set of known view model keys with a new builder for a ViewModelCImpl.
      // DefaultViewModelFactories uses the keys to tell which classes are Hilt view models and the
      // builder to create their component. Because each call makes a new builder, no view model
      // component is shared through this method.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Lists the ten view model classes with Hilt bindings: About, Dashboard, Diagnostics,
      // DriveSimulator, Driving, GpsReplay, NextLimitApp, OfflineMaps, Onboarding and Settings.
      // Keys are class-name strings, so LazyClassKeyMap can match a Class without loading every
      // class in advance. The same ten keys appear in getHiltViewModelMap, and adding a view model
      // means adding it to both maps.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(10).put(AboutViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AboutViewModel_HiltModules.KeyModule.provide()).put(DashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DashboardViewModel_HiltModules.KeyModule.provide()).put(DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DiagnosticsViewModel_HiltModules.KeyModule.provide()).put(DriveSimulatorViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DriveSimulatorViewModel_HiltModules.KeyModule.provide()).put(DrivingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DrivingViewModel_HiltModules.KeyModule.provide()).put(GpsReplayViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GpsReplayViewModel_HiltModules.KeyModule.provide()).put(NextLimitAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NextLimitAppViewModel_HiltModules.KeyModule.provide()).put(OfflineMapsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, OfflineMapsViewModel_HiltModules.KeyModule.provide()).put(OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, OnboardingViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Returns a new builder whose parents are the singleton and retained components. The
      // activity component itself is not a parent of view models.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Each call passes this activity component, so every fragment component built from it shares
      // the same activity chain.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // Gives activity-level views the same ancestors that fragments receive, but with no
      // fragment.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    private MainActivity injectMainActivity2(MainActivity mainActivity) {
      // Injects the singleton DrivingSessionController. NextLimitCarAppService receives the same
      // controller, so the activity and the car app service act on one controller object. The
      // first activity injection may be what first builds it, pulling in the permission manager,
      // session repository and terminal store.
      MainActivity_MembersInjector.injectDrivingSessionController(mainActivity, singletonCImpl.drivingSessionControllerProvider.get());
      return mainActivity;
    }
  }

  /**
   * Created once per view model component. It builds providers for all twelve ids, but only the
   * simulator runner and its announcement engine are cached here. Every other dependency comes
   * from singletonCImpl, so view models share repositories, the clock, the offline service and the
   * speech engine with services and other screens.
   */
  private static final class ViewModelCImpl extends NextLimitApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * The view model providers are unwrapped SwitchingProviders, so each get() constructs a new
     * view model with its dependencies freshly fetched.
     */
    Provider<AboutViewModel> aboutViewModelProvider;

    Provider<DashboardViewModel> dashboardViewModelProvider;

    Provider<DiagnosticsViewModel> diagnosticsViewModelProvider;

    /**
     * Cached per ViewModelCImpl and separate from the singleton SpeedAnnouncementEngine built by
     * id 44 in SingletonCImpl. Simulator runs therefore never share an engine object with the live
     * driving pipeline.
     */
    Provider<SpeedAnnouncementEngine> provideSimulatorAnnouncementEngineProvider;

    /**
     * Also cached per ViewModelCImpl, so repeated DriveSimulatorViewModel constructions within one
     * component would share this runner.
     */
    Provider<DriveSimulationRunner> driveSimulationRunnerProvider;

    Provider<DriveSimulatorViewModel> driveSimulatorViewModelProvider;

    Provider<DrivingViewModel> drivingViewModelProvider;

    Provider<GpsReplayViewModel> gpsReplayViewModelProvider;

    Provider<NextLimitAppViewModel> nextLimitAppViewModelProvider;

    Provider<OfflineMapsViewModel> offlineMapsViewModelProvider;

    Provider<OnboardingViewModel> onboardingViewModelProvider;

    Provider<SettingsViewModel> settingsViewModelProvider;

    ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      // Runs before the constructor returns, so every provider field is set before either map
      // getter can hand one out.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Assigns the twelve providers. Ids 0 to 11 match the cases in SwitchingProvider.get(), and
     * only ids 4 and 5 are wrapped in DoubleCheck. The engine being assigned before the runner is
     * not needed for correctness, because both are read lazily inside get(); what matters is that
     * all fields are set before the first get().
     */
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.aboutViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.dashboardViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.diagnosticsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.provideSimulatorAnnouncementEngineProvider = DoubleCheck.provider(new SwitchingProvider<SpeedAnnouncementEngine>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5));
      this.driveSimulationRunnerProvider = DoubleCheck.provider(new SwitchingProvider<DriveSimulationRunner>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4));
      this.driveSimulatorViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.drivingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.gpsReplayViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.nextLimitAppViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.offlineMapsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.onboardingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Maps the same ten keys as getViewModelKeys, each to its provider. The raw Provider casts
      // let the typed dagger.internal.Provider fields be stored as
      // javax.inject.Provider<ViewModel> without a generic mismatch. The runner and engine
      // providers are left out because they are dependencies, not view models.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(10).put(AboutViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) aboutViewModelProvider)).put(DashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) dashboardViewModelProvider)).put(DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) diagnosticsViewModelProvider)).put(DriveSimulatorViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) driveSimulatorViewModelProvider)).put(DrivingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) drivingViewModelProvider)).put(GpsReplayViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) gpsReplayViewModelProvider)).put(NextLimitAppViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) nextLimitAppViewModelProvider)).put(OfflineMapsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) offlineMapsViewModelProvider)).put(OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) onboardingViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Returns an empty map because no view model here uses assisted injection, so every view
      // model comes from getHiltViewModelMap.
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * One provider class builds any of the twelve view model bindings, and the id set at
     * construction fixes which case runs. The unchecked (T) casts rely on each id being paired
     * with the matching type argument in initialize. A wrong pairing would show up as a
     * ClassCastException at the caller, and an id outside 0 to 11 throws AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @Override
      public T get() {
        switch (id) {
          case 0: // com.valdario.nextlimit.feature.settings.AboutViewModel 
          // AboutViewModel takes no dependencies, so this is a plain constructor call.
          return (T) new AboutViewModel();

          case 1: // com.valdario.nextlimit.feature.dashboard.DashboardViewModel 
          // Draws five singletons. One is the DrivingSessionUiStateAggregator that
          // DrivingViewModel and NextLimitCarAppService also receive, so the dashboard, the
          // driving screen and the car app all read from one aggregator instance.
          return (T) new DashboardViewModel(singletonCImpl.provideDriveSessionRepositoryProvider.get(), singletonCImpl.bindPermissionManagerProvider.get(), singletonCImpl.provideUserPreferencesRepositoryProvider.get(), singletonCImpl.androidCarConnectionMonitorProvider.get(), singletonCImpl.drivingSessionUiStateAggregatorProvider.get());

          case 2: // com.valdario.nextlimit.feature.settings.DiagnosticsViewModel 
          // The diagnostic document writer is built new for each DiagnosticsViewModel via
          // androidDiagnosticDocumentWriter(). The other six arguments are shared singletons,
          // including the same ReplayableLocationSource the driving coordinator uses.
          return (T) new DiagnosticsViewModel(singletonCImpl.offlineDrivingAssistServiceProvider.get(), singletonCImpl.workManagerOfflineMapManagerProvider.get(), singletonCImpl.defaultDynamicRoadDataSynchronizerProvider.get(), singletonCImpl.androidNetworkStatusSourceProvider.get(), singletonCImpl.replayableLocationSourceProvider.get(), singletonCImpl.androidDiagnosticDocumentWriter(), singletonCImpl.provideClockProvider.get());

          case 3: // com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel 
          // Takes the runner cached in this ViewModelCImpl, so it goes through the DoubleCheck
          // around id 4 instead of constructing a runner directly.
          return (T) new DriveSimulatorViewModel(viewModelCImpl.driveSimulationRunnerProvider.get(), singletonCImpl.bindDispatcherProvider.get());

          case 4: // com.valdario.nextlimit.feature.settings.simulator.DriveSimulationRunner 
          // Reached only through driveSimulationRunnerProvider. Its engine argument comes from id
          // 5 in this same component.
          return (T) new DriveSimulationRunner(viewModelCImpl.provideSimulatorAnnouncementEngineProvider.get());

          case 5: // com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine 
          // Argument-free module call. The DoubleCheck in initialize limits it to one engine per
          // ViewModelCImpl.
          return (T) DriveSimulatorDebugModule_ProvideSimulatorAnnouncementEngineFactory.provideSimulatorAnnouncementEngine();

          case 6: // com.valdario.nextlimit.feature.driving.DrivingViewModel 
          // Gets the shared aggregator, the offline driving assist service, community reporting
          // and user preferences. These are the same instances the coordinator, services and other
          // view models hold.
          return (T) new DrivingViewModel(singletonCImpl.drivingSessionUiStateAggregatorProvider.get(), singletonCImpl.offlineDrivingAssistServiceProvider.get(), singletonCImpl.provideCommunityReportingServiceProvider.get(), singletonCImpl.provideUserPreferencesRepositoryProvider.get());

          case 7: // com.valdario.nextlimit.feature.settings.GpsReplayViewModel 
          // Receives the ReplayableLocationSource instance that DrivingSessionCoordinator and
          // DiagnosticsViewModel also get. Whatever replay state this view model sets lives on
          // that shared object.
          return (T) new GpsReplayViewModel(singletonCImpl.replayableLocationSourceProvider.get());

          case 8: // com.valdario.nextlimit.NextLimitAppViewModel 
          // The app-level view model reads only the preferences and session repositories, the same
          // instances as every other consumer.
          return (T) new NextLimitAppViewModel(singletonCImpl.provideUserPreferencesRepositoryProvider.get(), singletonCImpl.provideDriveSessionRepositoryProvider.get());

          case 9: // com.valdario.nextlimit.feature.settings.OfflineMapsViewModel 
          // Combines the offline map manager, preferences and both WorkManager-based schedulers.
          // The map manager already holds the same dynamic road data scheduler instance passed
          // here.
          return (T) new OfflineMapsViewModel(singletonCImpl.workManagerOfflineMapManagerProvider.get(), singletonCImpl.provideUserPreferencesRepositoryProvider.get(), singletonCImpl.workManagerOfflineUpdateSchedulerProvider.get(), singletonCImpl.workManagerDynamicRoadDataSyncSchedulerProvider.get());

          case 10: // com.valdario.nextlimit.feature.onboarding.OnboardingViewModel 
          // Shares the permission manager with DrivingSessionController and the speech engine with
          // SettingsViewModel and the announcement pipeline.
          return (T) new OnboardingViewModel(singletonCImpl.bindPermissionManagerProvider.get(), singletonCImpl.androidSpeechEngineProvider.get(), singletonCImpl.provideUserPreferencesRepositoryProvider.get(), singletonCImpl.provideClockProvider.get());

          case 11: // com.valdario.nextlimit.feature.settings.SettingsViewModel 
          // Gets the singleton speech engine and audio focus controller, which are the same
          // objects AudioAnnouncementCoordinator uses during driving.
          return (T) new SettingsViewModel(singletonCImpl.androidSpeechEngineProvider.get(), singletonCImpl.androidAudioFocusControllerProvider.get(), singletonCImpl.provideDriveSessionRepositoryProvider.get(), singletonCImpl.provideUserPreferencesRepositoryProvider.get(), singletonCImpl.provideClockProvider.get());

          // Reached only if a provider is built with an id outside 0 to 11. The id becomes the
          // error message.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Retained component with a single cached binding, the ActivityRetainedLifecycle. It is also the
   * parent passed to every activity and view model builder created beneath it.
   */
  private static final class ActivityRetainedCImpl extends NextLimitApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      // The SavedStateHandleHolder is passed to initialize but no binding in this component reads
      // it.
      initialize(savedStateHandleHolderParam);

    }

    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck makes getActivityRetainedLifecycle return one lifecycle object for the whole
      // life of this retained component. A new retained component gets a new lifecycle.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each activity component built from here shares this retained component, and through it the
      // same lifecycle.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Handles only id 0. Any other id throws AssertionError with the id as its message.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Delegates to Hilt's lifecycle module factory. The DoubleCheck field around this
          // provider, not this call, is what keeps the result unique.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Injects the car app service and the driving foreground service. It caches nothing, so both
   * services receive the same singleton instances the UI uses.
   */
  private static final class ServiceCImpl extends NextLimitApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectNextLimitCarAppService(NextLimitCarAppService nextLimitCarAppService) {
      // Delegates to injectNextLimitCarAppService2 and discards the returned instance.
      injectNextLimitCarAppService2(nextLimitCarAppService);
    }

    @Override
    public void injectDrivingForegroundService(DrivingForegroundService drivingForegroundService) {
      // Delegates to injectDrivingForegroundService2. The first call can be what builds the whole
      // driving graph.
      injectDrivingForegroundService2(drivingForegroundService);
    }

    private NextLimitCarAppService injectNextLimitCarAppService2(
        NextLimitCarAppService instance) {
      // The car app service gets the singleton controller and the singleton aggregator as its UI
      // state source. These are the objects MainActivity and the dashboard and driving view models
      // also receive.
      NextLimitCarAppService_MembersInjector.injectSessionController(instance, singletonCImpl.drivingSessionControllerProvider.get());
      NextLimitCarAppService_MembersInjector.injectSessionUiStateSource(instance, singletonCImpl.drivingSessionUiStateAggregatorProvider.get());
      return instance;
    }

    private DrivingForegroundService injectDrivingForegroundService2(
        DrivingForegroundService instance) {
      // The first get() of the coordinator builds the location source, speed limit provider,
      // permission manager, runtime store, announcement pipeline, aggregator and shared coroutine
      // scope. The repository, dispatcher provider and terminal store injected in the lines after
      // it are the same instances the coordinator already holds.
      DrivingForegroundService_MembersInjector.injectCoordinator(instance, singletonCImpl.drivingSessionCoordinatorProvider.get());
      DrivingForegroundService_MembersInjector.injectNotificationManager(instance, singletonCImpl.drivingNotificationManagerProvider.get());
      DrivingForegroundService_MembersInjector.injectRepository(instance, singletonCImpl.provideDriveSessionRepositoryProvider.get());
      DrivingForegroundService_MembersInjector.injectDispatcherProvider(instance, singletonCImpl.bindDispatcherProvider.get());
      DrivingForegroundService_MembersInjector.injectTerminalStore(instance, singletonCImpl.drivingSessionTerminalStoreProvider.get());
      return instance;
    }
  }

  /**
   * Root component holding one provider field per application-wide binding, plus a few factory
   * methods for unscoped helpers. Nothing is built at construction. Each DoubleCheck-wrapped
   * provider creates its instance on the first get() and returns it afterwards, so objects are
   * created in the order they are first used, not in field order.
   */
  private static final class SingletonCImpl extends NextLimitApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Provider fields have package access and are read by the nested components and
     * SwitchingProviders. Each is assigned exactly once, in one of the three initialize methods.
     */
    Provider<AndroidAudioFocusController> androidAudioFocusControllerProvider;

    Provider<AndroidAudioFocusGatewayFactory> androidAudioFocusGatewayFactoryProvider;

    Provider<AndroidCarConnectionGatewayFactory> androidCarConnectionGatewayFactoryProvider;

    Provider<AndroidCarConnectionMonitor> androidCarConnectionMonitorProvider;

    Provider<AndroidNetworkStatusSource> androidNetworkStatusSourceProvider;

    Provider<AndroidOsmDebugLogger> androidOsmDebugLoggerProvider;

    Provider<AndroidPermissionManager> androidPermissionManagerProvider;

    Provider<AndroidRoadSegmentStore> androidRoadSegmentStoreProvider;

    Provider<AndroidSpeechEngine> androidSpeechEngineProvider;

    Provider<AudioAnnouncementCoordinator> audioAnnouncementCoordinatorProvider;

    /**
     * The bind-prefixed fields are aliases. Each wraps an unwrapped implementation provider in
     * DoubleCheck so the interface type resolves to one cached instance. Every read in this
     * component goes through the alias, never through the raw implementation field.
     */
    Provider<SpeedLimitDebugLogger> bindDebugLoggerProvider;

    /**
     * Wraps defaultDispatcherProvider. Calling defaultDispatcherProvider.get() directly would
     * build a new DefaultDispatcherProvider each time, so consumers use this field.
     */
    Provider<DispatcherProvider> bindDispatcherProvider;

    Provider<DynamicRoadDataRemoteSource> bindDynamicRemoteSourceProvider;

    /**
     * The $data_debug-suffixed fields follow the same alias pattern, wrapping
     * androidAudioFocusGatewayFactoryProvider and androidCarConnectionGatewayFactoryProvider
     * respectively.
     */
    Provider<AudioFocusGatewayFactory> bindFocusGateway$data_debugProvider;

    Provider<CarConnectionGatewayFactory> bindGateway$data_debugProvider;

    Provider<OfflineDatasetImporter> bindOfflineDatasetImporterProvider;

    Provider<PermissionManager> bindPermissionManagerProvider;

    Provider<DefaultDispatcherProvider> defaultDispatcherProvider;

    Provider<DefaultDynamicRoadDataSynchronizer> defaultDynamicRoadDataSynchronizerProvider;

    Provider<DrivingAnnouncementPipeline> drivingAnnouncementPipelineProvider;

    Provider<DrivingNotificationManager> drivingNotificationManagerProvider;

    Provider<DrivingSessionController> drivingSessionControllerProvider;

    Provider<DrivingSessionCoordinator> drivingSessionCoordinatorProvider;

    Provider<DrivingSessionTerminalStore> drivingSessionTerminalStoreProvider;

    Provider<DrivingSessionUiStateAggregator> drivingSessionUiStateAggregatorProvider;

    Provider<FileCommunityReportRepository> fileCommunityReportRepositoryProvider;

    Provider<FileDynamicRoadDataRepository> fileDynamicRoadDataRepositoryProvider;

    Provider<HttpDatasetPackageSource> httpDatasetPackageSourceProvider;

    Provider<HttpDynamicRoadDataRemoteSource> httpDynamicRoadDataRemoteSourceProvider;

    Provider<OfflineCatalogRepository> offlineCatalogRepositoryProvider;

    Provider<OfflineDatasetInstaller> offlineDatasetInstallerProvider;

    Provider<OfflineDrivingAssistService> offlineDrivingAssistServiceProvider;

    Provider<OfflineMapStateStore> offlineMapStateStoreProvider;

    Provider<OsmSpeedLimitProvider> osmSpeedLimitProvider;

    Provider<PbfOfflineDatasetImporter> pbfOfflineDatasetImporterProvider;

    Provider<Clock> provideClockProvider;

    Provider<CommunityReportingService> provideCommunityReportingServiceProvider;

    Provider<CurrentSpeedLimitAnnouncementEngine> provideCurrentSpeedLimitAnnouncementEngineProvider;

    Provider<DecelerationAdvisor> provideDecelerationAdvisorProvider;

    Provider<DriveSessionRepository> provideDriveSessionRepositoryProvider;

    Provider<DrivingAssistConfiguration> provideDrivingAssistConfigurationProvider;

    Provider<CoroutineScope> provideDrivingCoordinatorScopeProvider;

    /**
     * One of two DataStore<Preferences> bindings. This one is built by id 33 and feeds only the
     * driving session runtime store. The two stores share a type, so the field, not the type,
     * decides which store a consumer receives.
     */
    Provider<DataStore<Preferences>> provideDrivingSessionDataStoreProvider;

    Provider<HorizonAnalyzer> provideHorizonAnalyzerProvider;

    Provider<OfflineDataEndpoint> provideOfflineDataEndpointProvider;

    Provider<OverspeedAnnouncementEngine> provideOverspeedAnnouncementEngineProvider;

    Provider<ReleaseAnnouncementEngine> provideReleaseAnnouncementEngineProvider;

    Provider<RoadDataEndpoint> provideRoadDataEndpointProvider;

    Provider<DrivingSessionRuntimeStore> provideRuntimeStoreProvider;

    Provider<SafetyZoneAnnouncementEngine> provideSafetyZoneAnnouncementEngineProvider;

    Provider<SpeedAnnouncementEngine> provideSpeedAnnouncementEngineProvider;

    /**
     * The user preferences DataStore built by id 18. Only the preferences repository at id 17
     * reads it.
     */
    Provider<DataStore<Preferences>> provideUserPreferencesDataStoreProvider;

    Provider<UserPreferencesRepository> provideUserPreferencesRepositoryProvider;

    Provider<WorkManager> provideWorkManagerProvider;

    Provider<ReplayableLocationSource> replayableLocationSourceProvider;

    Provider<WorkManagerDynamicRoadDataSyncScheduler> workManagerDynamicRoadDataSyncSchedulerProvider;

    Provider<WorkManagerOfflineMapManager> workManagerOfflineMapManagerProvider;

    Provider<WorkManagerOfflineUpdateScheduler> workManagerOfflineUpdateSchedulerProvider;

    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // The three initialize methods run in this order, and together they assign every provider
      // field. No provider is invoked during construction.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    /**
     * Ids do not follow assignment order; they are only case labels in SwitchingProvider.get().
     * Order matters only for the alias lines, which capture another field's current value.
     * defaultDispatcherProvider must be assigned before bindDispatcherProvider, and the same holds
     * for the importer and debug logger pairs. Swapping such a pair would hand
     * DoubleCheck.provider a null delegate.
     */
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      this.provideOfflineDataEndpointProvider = DoubleCheck.provider(new SwitchingProvider<OfflineDataEndpoint>(singletonCImpl, 2));
      this.defaultDispatcherProvider = new SwitchingProvider<>(singletonCImpl, 3);
      this.bindDispatcherProvider = DoubleCheck.provider((Provider) defaultDispatcherProvider);
      this.httpDatasetPackageSourceProvider = DoubleCheck.provider(new SwitchingProvider<HttpDatasetPackageSource>(singletonCImpl, 1));
      this.provideClockProvider = DoubleCheck.provider(new SwitchingProvider<Clock>(singletonCImpl, 5));
      this.fileDynamicRoadDataRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FileDynamicRoadDataRepository>(singletonCImpl, 6));
      this.pbfOfflineDatasetImporterProvider = new SwitchingProvider<>(singletonCImpl, 4);
      // The importer at id 4 is reached only through this cached alias, so one
      // PbfOfflineDatasetImporter exists per component.
      this.bindOfflineDatasetImporterProvider = DoubleCheck.provider((Provider) pbfOfflineDatasetImporterProvider);
      this.androidRoadSegmentStoreProvider = DoubleCheck.provider(new SwitchingProvider<AndroidRoadSegmentStore>(singletonCImpl, 8));
      this.provideDrivingAssistConfigurationProvider = DoubleCheck.provider(new SwitchingProvider<DrivingAssistConfiguration>(singletonCImpl, 10));
      this.provideHorizonAnalyzerProvider = DoubleCheck.provider(new SwitchingProvider<HorizonAnalyzer>(singletonCImpl, 9));
      this.provideDecelerationAdvisorProvider = DoubleCheck.provider(new SwitchingProvider<DecelerationAdvisor>(singletonCImpl, 11));
      this.androidOsmDebugLoggerProvider = new SwitchingProvider<>(singletonCImpl, 12);
      this.bindDebugLoggerProvider = DoubleCheck.provider((Provider) androidOsmDebugLoggerProvider);
      // The offline driving assist service is read by the installer, OsmSpeedLimitProvider,
      // community reporting and two view models. Caching it here gives all of them one instance.
      this.offlineDrivingAssistServiceProvider = DoubleCheck.provider(new SwitchingProvider<OfflineDrivingAssistService>(singletonCImpl, 7));
      this.offlineDatasetInstallerProvider = DoubleCheck.provider(new SwitchingProvider<OfflineDatasetInstaller>(singletonCImpl, 0));
      this.offlineMapStateStoreProvider = DoubleCheck.provider(new SwitchingProvider<OfflineMapStateStore>(singletonCImpl, 13));
      this.provideWorkManagerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManager>(singletonCImpl, 15));
      this.offlineCatalogRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<OfflineCatalogRepository>(singletonCImpl, 16));
      this.provideUserPreferencesDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<DataStore<Preferences>>(singletonCImpl, 18));
      this.provideUserPreferencesRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<UserPreferencesRepository>(singletonCImpl, 17));
      this.provideRoadDataEndpointProvider = DoubleCheck.provider(new SwitchingProvider<RoadDataEndpoint>(singletonCImpl, 20));
      this.workManagerDynamicRoadDataSyncSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerDynamicRoadDataSyncScheduler>(singletonCImpl, 19));
      this.workManagerOfflineMapManagerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerOfflineMapManager>(singletonCImpl, 14));
      // Left unwrapped. The alias that wraps it is the first assignment in initialize2, so
      // splitting the work across methods keeps the required order.
      this.httpDynamicRoadDataRemoteSourceProvider = new SwitchingProvider<>(singletonCImpl, 22);
    }

    /**
     * Continues assignment. The aliases for the remote source, permission manager, car gateway
     * factory and audio focus gateway factory each come right after the line that assigns their
     * implementation provider.
     */
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.bindDynamicRemoteSourceProvider = DoubleCheck.provider((Provider) httpDynamicRoadDataRemoteSourceProvider);
      this.defaultDynamicRoadDataSynchronizerProvider = DoubleCheck.provider(new SwitchingProvider<DefaultDynamicRoadDataSynchronizer>(singletonCImpl, 21));
      this.androidPermissionManagerProvider = new SwitchingProvider<>(singletonCImpl, 24);
      this.bindPermissionManagerProvider = DoubleCheck.provider((Provider) androidPermissionManagerProvider);
      this.provideDriveSessionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DriveSessionRepository>(singletonCImpl, 25));
      this.drivingSessionTerminalStoreProvider = DoubleCheck.provider(new SwitchingProvider<DrivingSessionTerminalStore>(singletonCImpl, 26));
      this.drivingSessionControllerProvider = DoubleCheck.provider(new SwitchingProvider<DrivingSessionController>(singletonCImpl, 23));
      this.androidCarConnectionGatewayFactoryProvider = new SwitchingProvider<>(singletonCImpl, 28);
      this.bindGateway$data_debugProvider = DoubleCheck.provider((Provider) androidCarConnectionGatewayFactoryProvider);
      this.androidCarConnectionMonitorProvider = DoubleCheck.provider(new SwitchingProvider<AndroidCarConnectionMonitor>(singletonCImpl, 27));
      this.replayableLocationSourceProvider = DoubleCheck.provider(new SwitchingProvider<ReplayableLocationSource>(singletonCImpl, 30));
      this.osmSpeedLimitProvider = DoubleCheck.provider(new SwitchingProvider<OsmSpeedLimitProvider>(singletonCImpl, 31));
      this.provideDrivingSessionDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<DataStore<Preferences>>(singletonCImpl, 33));
      this.provideRuntimeStoreProvider = DoubleCheck.provider(new SwitchingProvider<DrivingSessionRuntimeStore>(singletonCImpl, 32));
      this.provideDrivingCoordinatorScopeProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineScope>(singletonCImpl, 34));
      this.drivingSessionUiStateAggregatorProvider = DoubleCheck.provider(new SwitchingProvider<DrivingSessionUiStateAggregator>(singletonCImpl, 29));
      this.androidNetworkStatusSourceProvider = DoubleCheck.provider(new SwitchingProvider<AndroidNetworkStatusSource>(singletonCImpl, 35));
      this.fileCommunityReportRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FileCommunityReportRepository>(singletonCImpl, 37));
      this.provideCommunityReportingServiceProvider = DoubleCheck.provider(new SwitchingProvider<CommunityReportingService>(singletonCImpl, 36));
      this.workManagerOfflineUpdateSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerOfflineUpdateScheduler>(singletonCImpl, 38));
      this.androidSpeechEngineProvider = DoubleCheck.provider(new SwitchingProvider<AndroidSpeechEngine>(singletonCImpl, 39));
      this.androidAudioFocusGatewayFactoryProvider = new SwitchingProvider<>(singletonCImpl, 41);
      this.bindFocusGateway$data_debugProvider = DoubleCheck.provider((Provider) androidAudioFocusGatewayFactoryProvider);
      this.androidAudioFocusControllerProvider = DoubleCheck.provider(new SwitchingProvider<AndroidAudioFocusController>(singletonCImpl, 40));
      // Singleton speed announcement engine for live driving. The simulator uses its own engine,
      // cached in ViewModelCImpl.
      this.provideSpeedAnnouncementEngineProvider = DoubleCheck.provider(new SwitchingProvider<SpeedAnnouncementEngine>(singletonCImpl, 44));
    }

    /**
     * Assigns the remaining announcement, coordinator and notification providers. The coordinator
     * at id 42 depends on the pipeline at id 43, which depends on ids 44 to 49. Because all of
     * these are read lazily inside get(), the order of these lines does not change which instance
     * each consumer gets.
     */
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.provideCurrentSpeedLimitAnnouncementEngineProvider = DoubleCheck.provider(new SwitchingProvider<CurrentSpeedLimitAnnouncementEngine>(singletonCImpl, 45));
      this.provideOverspeedAnnouncementEngineProvider = DoubleCheck.provider(new SwitchingProvider<OverspeedAnnouncementEngine>(singletonCImpl, 46));
      this.provideSafetyZoneAnnouncementEngineProvider = DoubleCheck.provider(new SwitchingProvider<SafetyZoneAnnouncementEngine>(singletonCImpl, 47));
      this.provideReleaseAnnouncementEngineProvider = DoubleCheck.provider(new SwitchingProvider<ReleaseAnnouncementEngine>(singletonCImpl, 48));
      this.audioAnnouncementCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<AudioAnnouncementCoordinator>(singletonCImpl, 49));
      this.drivingAnnouncementPipelineProvider = DoubleCheck.provider(new SwitchingProvider<DrivingAnnouncementPipeline>(singletonCImpl, 43));
      this.drivingSessionCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<DrivingSessionCoordinator>(singletonCImpl, 42));
      this.drivingNotificationManagerProvider = DoubleCheck.provider(new SwitchingProvider<DrivingNotificationManager>(singletonCImpl, 50));
    }

    @Override
    public void injectNextLimitApplication(NextLimitApplication nextLimitApplication) {
      // Delegates to injectNextLimitApplication2 and discards the returned instance.
      injectNextLimitApplication2(nextLimitApplication);
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returns an empty set, so no binding contributes a value to this Hilt flag.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new builder. Each ActivityRetainedCImpl built from it gets its own
      // lifecycle while sharing this root.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Each call returns a new builder, and every service component built from it reads the same
      // singleton providers.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Unscoped: every call builds a new SpeedLimitResolver with a new CountrySpeedRulesRegistry,
     * but the dynamic road data repository and clock are the shared singletons. The importer at id
     * 4 and the horizon analyzer at id 9 each call this once when first built, so they hold
     * different resolver objects over the same data.
     */
    SpeedLimitResolver speedLimitResolver() {
      return new SpeedLimitResolver(new CountrySpeedRulesRegistry(), fileDynamicRoadDataRepositoryProvider.get(), provideClockProvider.get());
    }

    /**
     * Unscoped. Its only caller is id 7, which is cached, so one matcher exists per component,
     * backed by the shared road segment store.
     */
    StatefulMapMatcher statefulMapMatcher() {
      return new StatefulMapMatcher(androidRoadSegmentStoreProvider.get());
    }

    NextLimitWorkerFactory nextLimitWorkerFactory() {
      // Passes providers rather than instances. The worker factory resolves installer, state
      // store, map manager, preferences, synchronizer, scheduler and repository only when it calls
      // get(), and still receives the cached singletons. The raw javax.inject.Provider casts adapt
      // the typed fields to the declared parameter types. A new factory is built on each call.
      return new NextLimitWorkerFactory(offlineDatasetInstallerProvider, offlineMapStateStoreProvider, (javax.inject.Provider) workManagerOfflineMapManagerProvider, provideUserPreferencesRepositoryProvider, (javax.inject.Provider) defaultDynamicRoadDataSynchronizerProvider, (javax.inject.Provider) workManagerDynamicRoadDataSyncSchedulerProvider, (javax.inject.Provider) fileDynamicRoadDataRepositoryProvider);
    }

    AndroidLocationSource androidLocationSource() {
      // Unscoped, and only id 30 calls it. The cached ReplayableLocationSource therefore holds the
      // one AndroidLocationSource in use, built from the application context, the shared clock and
      // the dispatcher provider.
      return new AndroidLocationSource(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), provideClockProvider.get(), bindDispatcherProvider.get());
    }

    AndroidTraceDocumentReader androidTraceDocumentReader() {
      // Unscoped and used only by id 30, so one trace reader is built per component. It shares the
      // application context and dispatcher provider with the location source.
      return new AndroidTraceDocumentReader(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), bindDispatcherProvider.get());
    }

    DataStoreDrivingSessionRuntimeStore dataStoreDrivingSessionRuntimeStore() {
      // Wraps the driving session DataStore from id 33, not the user preferences one. Only id 32
      // uses this method.
      return new DataStoreDrivingSessionRuntimeStore(provideDrivingSessionDataStoreProvider.get());
    }

    DrivingSessionUiInputs drivingSessionUiInputs() {
      // Bundles five singleton sources for the UI state aggregator, and only id 29 calls it. The
      // session repository, location source, speed limit provider, runtime store and terminal
      // store it carries are the same instances the coordinator receives.
      return new DrivingSessionUiInputs(provideDriveSessionRepositoryProvider.get(), replayableLocationSourceProvider.get(), osmSpeedLimitProvider.get(), provideRuntimeStoreProvider.get(), drivingSessionTerminalStoreProvider.get());
    }

    AndroidDiagnosticDocumentWriter androidDiagnosticDocumentWriter() {
      // Unscoped and called from the DiagnosticsViewModel case, so each such view model gets its
      // own writer on the application context.
      return new AndroidDiagnosticDocumentWriter(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule), bindDispatcherProvider.get());
    }

    AndroidTextToSpeechGatewayFactory androidTextToSpeechGatewayFactory() {
      // Only AndroidSpeechEngine at id 39 uses this, and that engine is cached, so one gateway
      // factory is built per component.
      return new AndroidTextToSpeechGatewayFactory(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    private NextLimitApplication injectNextLimitApplication2(NextLimitApplication instance) {
      // Sets a newly built worker factory on the application, then the singleton dynamic road data
      // sync scheduler. The scheduler is the same instance held by WorkManagerOfflineMapManager
      // and OfflineMapsViewModel.
      NextLimitApplication_MembersInjector.injectWorkerFactory(instance, nextLimitWorkerFactory());
      NextLimitApplication_MembersInjector.injectDynamicRoadDataSyncScheduler(instance, workManagerDynamicRoadDataSyncSchedulerProvider.get());
      return instance;
    }

    /**
     * Builds any of the 51 singleton bindings, ids 0 to 50. Each get() constructs a new object;
     * caching comes only from the DoubleCheck wrappers in the initialize methods. Dependencies are
     * fetched through singletonCImpl's fields at call time, which is why the order of most field
     * assignments does not matter.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @Override
      public T get() {
        switch (id) {
          case 0: // com.valdario.nextlimit.core.data.offline.OfflineDatasetInstaller 
          // Creating the installer also forces creation of the offline driving assist service at
          // id 7, and through it the road segment store, horizon analyzer and configuration.
          // OfflineDatasetValidator is new per installer, and since the installer is cached, only
          // one validator is made.
          return (T) new OfflineDatasetInstaller(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.httpDatasetPackageSourceProvider.get(), singletonCImpl.bindOfflineDatasetImporterProvider.get(), singletonCImpl.offlineDrivingAssistServiceProvider.get(), new OfflineDatasetValidator(), singletonCImpl.bindDispatcherProvider.get(), singletonCImpl.provideClockProvider.get());

          case 1: // com.valdario.nextlimit.core.data.offline.HttpDatasetPackageSource 
          // Shares the OfflineDataEndpoint singleton with OfflineCatalogRepository at id 16, so
          // both read from the same endpoint object.
          return (T) new HttpDatasetPackageSource(singletonCImpl.provideOfflineDataEndpointProvider.get(), singletonCImpl.bindDispatcherProvider.get());

          case 2: // com.valdario.nextlimit.core.data.offline.OfflineDataEndpoint 
          // Argument-free module call. Its DoubleCheck makes one endpoint serve both consumers.
          return (T) CoreDataModule_ProvideOfflineDataEndpointFactory.provideOfflineDataEndpoint();

          case 3: // com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider 
          // Reached only through the bindDispatcherProvider alias. Every dispatcher consumer in
          // the graph therefore gets this one instance.
          return (T) new DefaultDispatcherProvider();

          case 4: // com.valdario.nextlimit.provider.osm.storage.PbfOfflineDatasetImporter 
          // Gets its own SpeedLimitResolver from speedLimitResolver(), separate from the one held
          // by the horizon analyzer.
          return (T) new PbfOfflineDatasetImporter(singletonCImpl.bindDispatcherProvider.get(), singletonCImpl.provideClockProvider.get(), singletonCImpl.speedLimitResolver());

          case 5: // com.valdario.nextlimit.core.domain.Clock 
          // The single Clock shared by the installer, importer, stores, resolvers, synchronizer,
          // aggregator, coordinator, pipeline, location source and several view models.
          return (T) CoreDataModule_ProvideClockFactory.provideClock();

          case 6: // com.valdario.nextlimit.core.data.road.FileDynamicRoadDataRepository 
          // One file-backed repository shared by both resolvers, the offline service, the horizon
          // analyzer, the synchronizer and the worker factory.
          return (T) new FileDynamicRoadDataRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.bindDispatcherProvider.get());

          case 7: // com.valdario.nextlimit.provider.osm.OfflineDrivingAssistService 
          // Nine arguments, mostly cached singletons. The map matcher comes from
          // statefulMapMatcher() and TravelTimeEstimator is created inline; since this binding is
          // cached, each of those is created once. The road segment store and configuration passed
          // here are the same ones the horizon analyzer receives.
          return (T) new OfflineDrivingAssistService(singletonCImpl.androidRoadSegmentStoreProvider.get(), singletonCImpl.statefulMapMatcher(), singletonCImpl.provideHorizonAnalyzerProvider.get(), new TravelTimeEstimator(), singletonCImpl.provideDecelerationAdvisorProvider.get(), singletonCImpl.provideDrivingAssistConfigurationProvider.get(), singletonCImpl.bindDispatcherProvider.get(), singletonCImpl.bindDebugLoggerProvider.get(), singletonCImpl.fileDynamicRoadDataRepositoryProvider.get());

          case 8: // com.valdario.nextlimit.provider.osm.storage.AndroidRoadSegmentStore 
          // Needs only the application context. Its cache makes the service, matcher and horizon
          // analyzer work over one store.
          return (T) new AndroidRoadSegmentStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 9: // com.valdario.nextlimit.provider.osm.horizon.HorizonAnalyzer 
          // Gets its own resolver and a new DrivingConfidenceCalculator. It shares the segment
          // store, configuration, dynamic road data repository and clock with the rest of the
          // graph.
          return (T) OsmProviderModule_Companion_ProvideHorizonAnalyzerFactory.provideHorizonAnalyzer(singletonCImpl.androidRoadSegmentStoreProvider.get(), singletonCImpl.speedLimitResolver(), new DrivingConfidenceCalculator(), singletonCImpl.provideDrivingAssistConfigurationProvider.get(), singletonCImpl.fileDynamicRoadDataRepositoryProvider.get(), singletonCImpl.provideClockProvider.get());

          case 10: // com.valdario.nextlimit.core.model.DrivingAssistConfiguration 
          // Argument-free module call. Its one cached configuration object is given to both the
          // horizon analyzer and the offline service.
          return (T) OsmProviderModule_Companion_ProvideDrivingAssistConfigurationFactory.provideDrivingAssistConfiguration();

          case 11: // com.valdario.nextlimit.core.domain.DecelerationAdvisor 
          return (T) OsmProviderModule_Companion_ProvideDecelerationAdvisorFactory.provideDecelerationAdvisor();

          case 12: // com.valdario.nextlimit.provider.osm.debug.AndroidOsmDebugLogger 
          // Reached only through bindDebugLoggerProvider, so one logger exists per component.
          return (T) new AndroidOsmDebugLogger();

          case 13: // com.valdario.nextlimit.core.data.offline.OfflineMapStateStore 
          // Shares the application context, dispatcher provider and clock. The worker factory
          // reaches the same cached store through its provider.
          return (T) new OfflineMapStateStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.bindDispatcherProvider.get(), singletonCImpl.provideClockProvider.get());

          case 14: // com.valdario.nextlimit.core.data.offline.WorkManagerOfflineMapManager 
          // Six dependencies. Building it on first use can trigger the installer chain at id 0,
          // the WorkManager lookup at id 15 and the preferences DataStore at id 18.
          return (T) new WorkManagerOfflineMapManager(singletonCImpl.provideWorkManagerProvider.get(), singletonCImpl.offlineCatalogRepositoryProvider.get(), singletonCImpl.offlineMapStateStoreProvider.get(), singletonCImpl.offlineDatasetInstallerProvider.get(), singletonCImpl.provideUserPreferencesRepositoryProvider.get(), singletonCImpl.workManagerDynamicRoadDataSyncSchedulerProvider.get());

          case 15: // androidx.work.WorkManager 
          // Obtains WorkManager from the application context. The cached result is shared by the
          // map manager, the dynamic road data scheduler and the offline update scheduler.
          return (T) OfflineMapModule_Companion_ProvideWorkManagerFactory.provideWorkManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 16: // com.valdario.nextlimit.core.data.offline.OfflineCatalogRepository 
          return (T) new OfflineCatalogRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOfflineDataEndpointProvider.get(), singletonCImpl.bindDispatcherProvider.get());

          case 17: // com.valdario.nextlimit.core.domain.UserPreferencesRepository 
          // Built on the user preferences DataStore from id 18, not the driving session store from
          // id 33.
          return (T) UserPreferencesModule_ProvideUserPreferencesRepositoryFactory.provideUserPreferencesRepository(singletonCImpl.provideUserPreferencesDataStoreProvider.get());

          case 18: // androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences> 
          return (T) UserPreferencesModule_ProvideUserPreferencesDataStoreFactory.provideUserPreferencesDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // com.valdario.nextlimit.core.data.road.WorkManagerDynamicRoadDataSyncScheduler 
          // Shares WorkManager with ids 14 and 38, and the RoadDataEndpoint with the HTTP remote
          // source at id 22.
          return (T) new WorkManagerDynamicRoadDataSyncScheduler(singletonCImpl.provideWorkManagerProvider.get(), singletonCImpl.provideRoadDataEndpointProvider.get());

          case 20: // com.valdario.nextlimit.core.data.road.RoadDataEndpoint 
          return (T) CoreDataModule_ProvideRoadDataEndpointFactory.provideRoadDataEndpoint();

          case 21: // com.valdario.nextlimit.core.data.road.DefaultDynamicRoadDataSynchronizer 
          // Receives the remote source through bindDynamicRemoteSourceProvider, so it gets the
          // HttpDynamicRoadDataRemoteSource from id 22 typed as DynamicRoadDataRemoteSource.
          return (T) new DefaultDynamicRoadDataSynchronizer(singletonCImpl.bindDynamicRemoteSourceProvider.get(), singletonCImpl.fileDynamicRoadDataRepositoryProvider.get(), singletonCImpl.provideClockProvider.get());

          case 22: // com.valdario.nextlimit.core.data.road.HttpDynamicRoadDataRemoteSource 
          return (T) new HttpDynamicRoadDataRemoteSource(singletonCImpl.provideRoadDataEndpointProvider.get(), singletonCImpl.bindDispatcherProvider.get());

          case 23: // com.valdario.nextlimit.service.driving.DrivingSessionController 
          // The terminal store passed here is the instance the coordinator, pipeline, UI inputs
          // and foreground service also hold.
          return (T) new DrivingSessionController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.bindPermissionManagerProvider.get(), singletonCImpl.provideDriveSessionRepositoryProvider.get(), singletonCImpl.drivingSessionTerminalStoreProvider.get());

          case 24: // com.valdario.nextlimit.core.data.permission.AndroidPermissionManager 
          return (T) new AndroidPermissionManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 25: // com.valdario.nextlimit.core.domain.DriveSessionRepository 
          // Argument-free module call. Its cache gives every consumer one repository: view models,
          // services, coordinator, pipeline, UI inputs and the controller.
          return (T) CoreDataModule_ProvideDriveSessionRepositoryFactory.provideDriveSessionRepository();

          case 26: // com.valdario.nextlimit.service.driving.DrivingSessionTerminalStore 
          // Depends only on the shared clock and is cached, so all five consumers share one
          // terminal store.
          return (T) new DrivingSessionTerminalStore(singletonCImpl.provideClockProvider.get());

          case 27: // com.valdario.nextlimit.core.data.car.AndroidCarConnectionMonitor 
          // Receives the car gateway factory through its alias, so one factory built from the
          // application context backs the monitor.
          return (T) new AndroidCarConnectionMonitor(singletonCImpl.bindGateway$data_debugProvider.get(), singletonCImpl.bindDispatcherProvider.get());

          case 28: // com.valdario.nextlimit.core.data.car.AndroidCarConnectionGatewayFactory 
          return (T) new AndroidCarConnectionGatewayFactory(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 29: // com.valdario.nextlimit.service.driving.DrivingSessionUiStateAggregator 
          // Builds its inputs fresh through drivingSessionUiInputs() but is itself cached, so that
          // happens once. Its coroutine scope is the one the coordinator and pipeline also run in.
          return (T) new DrivingSessionUiStateAggregator(singletonCImpl.drivingSessionUiInputs(), singletonCImpl.provideClockProvider.get(), singletonCImpl.provideDrivingCoordinatorScopeProvider.get());

          case 30: // com.valdario.nextlimit.core.data.location.ReplayableLocationSource 
          // Wraps the live location source and the trace reader. Both are unscoped helpers, but
          // they are created only here, once, because this binding is cached.
          return (T) new ReplayableLocationSource(singletonCImpl.androidLocationSource(), singletonCImpl.androidTraceDocumentReader(), singletonCImpl.provideClockProvider.get(), singletonCImpl.bindDispatcherProvider.get());

          case 31: // com.valdario.nextlimit.provider.osm.OsmSpeedLimitProvider 
          // Wraps the same OfflineDrivingAssistService that the installer, community reporting and
          // the diagnostics and driving view models receive.
          return (T) new OsmSpeedLimitProvider(singletonCImpl.offlineDrivingAssistServiceProvider.get());

          case 32: // com.valdario.nextlimit.service.driving.DrivingSessionRuntimeStore 
          // The module method receives the DataStore-backed implementation, which is built at this
          // point from the driving session store.
          return (T) DrivingRuntimeModule_ProvideRuntimeStoreFactory.provideRuntimeStore(singletonCImpl.dataStoreDrivingSessionRuntimeStore());

          case 33: // androidx.datastore.core.DataStore<androidx.datastore.preferences.core.Preferences> 
          // Second DataStore<Preferences>, distinct from id 18. Only the runtime store path reads
          // it.
          return (T) DrivingRuntimeModule_ProvideDrivingSessionDataStoreFactory.provideDrivingSessionDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 34: // kotlinx.coroutines.CoroutineScope 
          // One coroutine scope, built from the dispatcher provider and shared by the aggregator,
          // coordinator and pipeline.
          return (T) DrivingRuntimeModule_ProvideDrivingCoordinatorScopeFactory.provideDrivingCoordinatorScope(singletonCImpl.bindDispatcherProvider.get());

          case 35: // com.valdario.nextlimit.core.data.diagnostics.AndroidNetworkStatusSource 
          return (T) new AndroidNetworkStatusSource(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 36: // com.valdario.nextlimit.core.domain.CommunityReportingService 
          // Combines the shared offline driving assist service with the file-backed report
          // repository at id 37.
          return (T) CoreDataModule_ProvideCommunityReportingServiceFactory.provideCommunityReportingService(singletonCImpl.offlineDrivingAssistServiceProvider.get(), singletonCImpl.fileCommunityReportRepositoryProvider.get());

          case 37: // com.valdario.nextlimit.core.data.road.FileCommunityReportRepository 
          return (T) new FileCommunityReportRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.bindDispatcherProvider.get());

          case 38: // com.valdario.nextlimit.core.data.offline.WorkManagerOfflineUpdateScheduler 
          return (T) new WorkManagerOfflineUpdateScheduler(singletonCImpl.provideWorkManagerProvider.get());

          case 39: // com.valdario.nextlimit.core.data.speech.AndroidSpeechEngine 
          // Cached, so onboarding, settings, the audio announcement coordinator and the pipeline
          // share one speech engine.
          return (T) new AndroidSpeechEngine(singletonCImpl.androidTextToSpeechGatewayFactory(), singletonCImpl.bindDispatcherProvider.get());

          case 40: // com.valdario.nextlimit.core.data.audio.AndroidAudioFocusController 
          // Receives the audio focus gateway factory through its alias. The controller is shared
          // by SettingsViewModel and the audio announcement coordinator.
          return (T) new AndroidAudioFocusController(singletonCImpl.bindFocusGateway$data_debugProvider.get());

          case 41: // com.valdario.nextlimit.core.data.audio.AndroidAudioFocusGatewayFactory 
          return (T) new AndroidAudioFocusGatewayFactory(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 42: // com.valdario.nextlimit.service.driving.DrivingSessionCoordinator 
          // Ten arguments, all cached singletons. Getting this object first builds the pipeline at
          // id 43 and the aggregator at id 29, if no earlier caller has.
          return (T) new DrivingSessionCoordinator(singletonCImpl.provideDriveSessionRepositoryProvider.get(), singletonCImpl.replayableLocationSourceProvider.get(), singletonCImpl.osmSpeedLimitProvider.get(), singletonCImpl.bindPermissionManagerProvider.get(), singletonCImpl.provideRuntimeStoreProvider.get(), singletonCImpl.drivingAnnouncementPipelineProvider.get(), singletonCImpl.drivingSessionTerminalStoreProvider.get(), singletonCImpl.drivingSessionUiStateAggregatorProvider.get(), singletonCImpl.provideClockProvider.get(), singletonCImpl.provideDrivingCoordinatorScopeProvider.get());

          case 43: // com.valdario.nextlimit.service.driving.DrivingAnnouncementPipeline 
          // Thirteen arguments. The speech engine passed here is the same instance inside
          // AudioAnnouncementCoordinator at id 49, and the runtime store, repository, terminal
          // store, clock and scope match the coordinator's.
          return (T) new DrivingAnnouncementPipeline(singletonCImpl.provideSpeedAnnouncementEngineProvider.get(), singletonCImpl.provideCurrentSpeedLimitAnnouncementEngineProvider.get(), singletonCImpl.provideOverspeedAnnouncementEngineProvider.get(), singletonCImpl.provideSafetyZoneAnnouncementEngineProvider.get(), singletonCImpl.provideReleaseAnnouncementEngineProvider.get(), singletonCImpl.audioAnnouncementCoordinatorProvider.get(), singletonCImpl.androidSpeechEngineProvider.get(), singletonCImpl.provideUserPreferencesRepositoryProvider.get(), singletonCImpl.provideRuntimeStoreProvider.get(), singletonCImpl.provideDriveSessionRepositoryProvider.get(), singletonCImpl.drivingSessionTerminalStoreProvider.get(), singletonCImpl.provideClockProvider.get(), singletonCImpl.provideDrivingCoordinatorScopeProvider.get());

          case 44: // com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine 
          // Ids 44 to 48 are argument-free module calls for the five announcement engines. Each is
          // cached, and the pipeline at id 43 is the only consumer.
          return (T) DrivingRuntimeModule_ProvideSpeedAnnouncementEngineFactory.provideSpeedAnnouncementEngine();

          case 45: // com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine 
          return (T) DrivingRuntimeModule_ProvideCurrentSpeedLimitAnnouncementEngineFactory.provideCurrentSpeedLimitAnnouncementEngine();

          case 46: // com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine 
          return (T) DrivingRuntimeModule_ProvideOverspeedAnnouncementEngineFactory.provideOverspeedAnnouncementEngine();

          case 47: // com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine 
          return (T) DrivingRuntimeModule_ProvideSafetyZoneAnnouncementEngineFactory.provideSafetyZoneAnnouncementEngine();

          case 48: // com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine 
          return (T) DrivingRuntimeModule_ProvideReleaseAnnouncementEngineFactory.provideReleaseAnnouncementEngine();

          case 49: // com.valdario.nextlimit.service.driving.AudioAnnouncementCoordinator 
          // Pairs the shared audio focus controller with the shared speech engine. Only the
          // pipeline consumes this coordinator.
          return (T) new AudioAnnouncementCoordinator(singletonCImpl.androidAudioFocusControllerProvider.get(), singletonCImpl.androidSpeechEngineProvider.get());

          case 50: // com.valdario.nextlimit.service.driving.DrivingNotificationManager 
          // Needs only the application context. Its single cached instance goes to the foreground
          // service.
          return (T) new DrivingNotificationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reached only if a provider is built with an id outside 0 to 50. The id becomes the
          // error message.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
