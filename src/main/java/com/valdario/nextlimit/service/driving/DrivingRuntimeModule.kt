package com.valdario.nextlimit.service.driving

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.valdario.nextlimit.core.domain.CurrentSpeedLimitAnnouncementEngine
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.OverspeedAnnouncementEngine
import com.valdario.nextlimit.core.domain.ReleaseAnnouncementEngine
import com.valdario.nextlimit.core.domain.SafetyZoneAnnouncementEngine
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Singletons of the drive session: one of each announcement engine, the scope the coordinator,
 * the pipeline and the UI state share, and the session's own DataStore file.
 */
@Module
object DrivingRuntimeModule {
    @Provides
    @Singleton
    fun provideSpeedAnnouncementEngine(): SpeedAnnouncementEngine = SpeedAnnouncementEngine()

    @Provides
    @Singleton
    fun provideCurrentSpeedLimitAnnouncementEngine(): CurrentSpeedLimitAnnouncementEngine =
        CurrentSpeedLimitAnnouncementEngine()

    @Provides
    @Singleton
    fun provideOverspeedAnnouncementEngine(): OverspeedAnnouncementEngine = OverspeedAnnouncementEngine()

    @Provides
    @Singleton
    fun provideSafetyZoneAnnouncementEngine(): SafetyZoneAnnouncementEngine = SafetyZoneAnnouncementEngine()

    @Provides
    @Singleton
    fun provideReleaseAnnouncementEngine(): ReleaseAnnouncementEngine = ReleaseAnnouncementEngine()

    /**
     * SupervisorJob keeps one failed session coroutine from cancelling the scope.
     */
    @Provides
    @Singleton
    @DrivingCoordinatorScope
    fun provideDrivingCoordinatorScope(dispatcherProvider: DispatcherProvider): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider.default)

    /**
     * Its own file, apart from the user preferences, so session state never mixes with settings.
     */
    @Provides
    @Singleton
    @DrivingSessionDataStore
    fun provideDrivingSessionDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile(DRIVING_SESSION_DATA_STORE_NAME) },
        )

    @Provides
    @Singleton
    fun provideRuntimeStore(store: DataStoreDrivingSessionRuntimeStore): DrivingSessionRuntimeStore = store

    private const val DRIVING_SESSION_DATA_STORE_NAME = "driving_session"
}
