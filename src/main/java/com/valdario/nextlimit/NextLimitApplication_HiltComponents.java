/*
 * Wires the app's dependency graph as a Dagger component tree rooted at SingletonC, which holds
 * the app-wide modules. ActivityRetainedC and ServiceC hang below SingletonC. ActivityC and
 * ViewModelC hang below ActivityRetainedC, FragmentC and ViewC below ActivityC, and
 * ViewWithFragmentC below FragmentC. A parent reaches each child through a small builder module
 * installed on the parent. That module names the child in `subcomponents` and binds the child's
 * Builder to the matching Hilt builder interface. Hilt's component managers then fetch that
 * builder through the entry-point interfaces the parent implements. Every child sees all bindings
 * of its ancestors.
 */
package com.valdario.nextlimit;

import com.valdario.nextlimit.auto.NextLimitCarAppService_GeneratedInjector;
import com.valdario.nextlimit.core.data.di.AudioFocusModule;
import com.valdario.nextlimit.core.data.di.CarConnectionModule;
import com.valdario.nextlimit.core.data.di.CoreDataModule;
import com.valdario.nextlimit.core.data.di.HiltWrapper_DeveloperDiagnosticsModule;
import com.valdario.nextlimit.core.data.di.HiltWrapper_OfflineMapModule;
import com.valdario.nextlimit.core.data.di.HiltWrapper_RoadDataModule;
import com.valdario.nextlimit.core.data.di.LocationModule;
import com.valdario.nextlimit.core.data.di.PermissionModule;
import com.valdario.nextlimit.core.data.di.SpeechModule;
import com.valdario.nextlimit.core.data.di.UserPreferencesModule;
import com.valdario.nextlimit.feature.dashboard.DashboardViewModel_HiltModules;
import com.valdario.nextlimit.feature.driving.DrivingViewModel_HiltModules;
import com.valdario.nextlimit.feature.onboarding.OnboardingViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.AboutViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.DiagnosticsViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.GpsReplayViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.OfflineMapsViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.SettingsViewModel_HiltModules;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorDebugModule;
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel_HiltModules;
import com.valdario.nextlimit.provider.osm.HiltWrapper_OsmProviderModule;
import com.valdario.nextlimit.service.driving.DrivingForegroundService_GeneratedInjector;
import com.valdario.nextlimit.service.driving.DrivingRuntimeModule;
import com.valdario.nextlimit.service.driving.DrivingUiStateModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class NextLimitApplication_HiltComponents {
  /**
   * Only a namespace for the nested types, so it is never instantiated.
   */
  private NextLimitApplication_HiltComponents() {}

  /**
   * Installed on SingletonC. Listing ServiceC under `subcomponents` is what lets Dagger build a
   * ServiceC.Builder in the first place.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    /**
     * Exposes ServiceC.Builder as ServiceComponentBuilder, the type ServiceComponentManager asks
     * for through SingletonC's ServiceComponentBuilderEntryPoint. Without it, that lookup has no
     * binding and the graph fails to compile.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed on SingletonC, which implements the matching builder entry point so the
   * retained-component manager can create one ActivityRetainedC per retained activity scope.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed on ActivityRetainedC, so each ActivityC is a child of the retained component and
   * sees its bindings, including the saved-state handle module.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Also installed on ActivityRetainedC, making every ViewModelC a sibling of ActivityC under the
   * same retained component rather than a child of the activity.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed on ActivityC, so ViewC sees activity-level bindings but not fragment ones.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed on ActivityC; FragmentC in turn carries the builder module for ViewWithFragmentC.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed on FragmentC, so a view created inside a fragment gets fragment bindings in addition
   * to activity ones.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Each view model has two module lists. Its KeyModule is listed here, and its BindsModule is
   * listed on ViewModelC; the two lists name the same ten view models. The lifecycle and
   * saved-state handle modules also live here, so their bindings are shared by ActivityC and
   * ViewModelC below.
   */
  @Subcomponent(
      modules = {
          AboutViewModel_HiltModules.KeyModule.class,
          DashboardViewModel_HiltModules.KeyModule.class,
          DiagnosticsViewModel_HiltModules.KeyModule.class,
          DriveSimulatorViewModel_HiltModules.KeyModule.class,
          DrivingViewModel_HiltModules.KeyModule.class,
          GpsReplayViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          NextLimitAppViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          OfflineMapsViewModel_HiltModules.KeyModule.class,
          OnboardingViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound to ActivityRetainedComponentBuilder by ActivityRetainedCBuilderModule on SingletonC.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-activity child of ActivityRetainedC. Its entry points hand out the default view model
   * factories and the builders for FragmentC and ViewC. It also implements
   * MainActivity_GeneratedInjector, so MainActivity is injected from this component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Bound to ActivityComponentBuilder by ActivityCBuilderModule, which is installed on
    // ActivityRetainedC.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Holds each view model's BindsModule together with the view model factory module, which
   * together feed HiltViewModelFactory through ViewModelFactoriesEntryPoint.
   * DriveSimulatorDebugModule appears only in this list, so its bindings are visible only to view
   * models.
   */
  @Subcomponent(
      modules = {
          AboutViewModel_HiltModules.BindsModule.class,
          DashboardViewModel_HiltModules.BindsModule.class,
          DiagnosticsViewModel_HiltModules.BindsModule.class,
          DriveSimulatorDebugModule.class,
          DriveSimulatorViewModel_HiltModules.BindsModule.class,
          DrivingViewModel_HiltModules.BindsModule.class,
          GpsReplayViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          NextLimitAppViewModel_HiltModules.BindsModule.class,
          OfflineMapsViewModel_HiltModules.BindsModule.class,
          OnboardingViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Bound to ViewModelComponentBuilder by ViewModelCBuilderModule on ActivityRetainedC.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Has no modules of its own; everything it provides comes from ActivityC and its ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    /**
     * Bound to ViewComponentBuilder by ViewCBuilderModule on ActivityC.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Per-fragment child of ActivityC. Its entry points supply the fragment's default view model
   * factories and the builder for views inside the fragment.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Bound to FragmentComponentBuilder by FragmentCBuilderModule on ActivityC.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Has no modules of its own; it inherits from FragmentC, ActivityC and above.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Bound to ViewWithFragmentComponentBuilder by ViewWithFragmentCBuilderModule on FragmentC.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A single subcomponent type serves both services through their injector interfaces. Neither
   * service has its own modules, so each sees only singleton-level bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements NextLimitCarAppService_GeneratedInjector,
      DrivingForegroundService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Bound to ServiceComponentBuilder by ServiceCBuilderModule on SingletonC.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root of the graph, holding every app-wide data, location, speech, preference, map and driving
   * module. It carries both the jakarta and the javax Singleton annotations, so a binding scoped
   * with either annotation lives once per SingletonC. Its entry points supply the builders for
   * ActivityRetainedC and ServiceC, and it injects NextLimitApplication itself.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          AudioFocusModule.class,
          CarConnectionModule.class,
          CoreDataModule.class,
          DrivingRuntimeModule.class,
          DrivingUiStateModule.class,
          HiltWrapper_DeveloperDiagnosticsModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_OfflineMapModule.class,
          HiltWrapper_OsmProviderModule.class,
          HiltWrapper_RoadDataModule.class,
          LocationModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          PermissionModule.class,
          SpeechModule.class,
          UserPreferencesModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements NextLimitApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }
}
