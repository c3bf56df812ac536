/*
 * Dagger module that builds the app-wide objects: two SharedPreferences files told apart by @Named
 * qualifiers, the settings repositories over them, the download stack, configuration and use
 * cases. Dagger wires these by type, not by their order in this class. For example, a request for
 * DownloadRepository makes Dagger build a DownloadAgent, which needs Virtuoso, AssetDao (itself
 * built on that same Virtuoso) and MPXManager. Every provider is @Singleton, so each object is
 * made at most once per component that installs this module. Each Context parameter is the
 * @ApplicationContext one, such as the one ApplicationModule provides.
 */
package nz.co.solrovik.common.injection.module

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tagmanager.TagManager
import com.briridor.virtuososdk.client.Virtuoso
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton
import nz.co.solrovik.common.config.ConfigurationRepository
import nz.co.solrovik.common.config.ConfigurationRepositoryImpl
import nz.co.solrovik.common.config.LegacyConfigRepository
import nz.co.solrovik.common.config.LegacyConfigRepositoryImpl
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCaseImpl
import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCase
import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCaseImpl
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCase
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCaseImpl
import nz.co.solrovik.common.download2go.DownloadAgent
import nz.co.solrovik.common.download2go.DownloadAgentImpl
import nz.co.solrovik.common.download2go.DownloadRepository
import nz.co.solrovik.common.download2go.DownloadRepositoryImpl
import nz.co.solrovik.common.download2go.DownloadSettingsRepository
import nz.co.solrovik.common.download2go.DownloadSettingsRepositoryImpl
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository
import nz.co.solrovik.common.epgsettings.EpgSettingsRepositoryImpl
import nz.co.solrovik.common.injection.ApplicationContext
import nz.co.solrovik.common.resource.ResourceProvider
import nz.co.solrovik.common.resource.ResourceProviderImpl
import nz.co.solrovik.common.setting.SettingsRepository
import nz.co.solrovik.common.setting.SettingsRepositoryImpl
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCaseImpl
import nz.co.solrovik.skyconrad.managers.SkyConfigManager
import nz.co.solrovik.vod.auth.UserManager
import nz.co.solrovik.vod.download2go.AssetDao
import nz.co.solrovik.vod.download2go.BackplaneManager
import nz.co.solrovik.vod.download2go.MPXManager

@Module
class CommonModule {
    @Provides
    @Singleton
    @Named("settings_shared_pref")
    fun provideSettingSharedPreference(@ApplicationContext context: Context): SharedPreferences {
        return context.getSharedPreferences(
            context.resources.getString(R.string.shared_pref_name),
            Context.MODE_PRIVATE
        )
    }

    /**
     * This is a separate preferences file, named by R.string.sky_epg_prefs. In this module only
     * provideEpgSettingsRepository asks for this qualifier.
     */
    @Provides
    @Singleton
    @Named("epg_settings_shared_pref")
    fun provideEpgSettingSharedPreference(@ApplicationContext context: Context): SharedPreferences {
        return context.getSharedPreferences(
            context.resources.getString(R.string.sky_epg_prefs),
            Context.MODE_PRIVATE
        )
    }

    @Provides
    @Singleton
    fun provideSkyConfigManager(): SkyConfigManager {
        return SkyConfigManager.getInstance()
    }

    /**
     * Delegates to UserManager.getInstance with the application context. The component then reuses
     * that first result.
     */
    @Provides
    @Singleton
    fun provideUserManager(@ApplicationContext context: Context): UserManager {
        return UserManager.getInstance(context)
    }

    @Provides
    @Singleton
    fun provideResourceProvider(@ApplicationContext context: Context): ResourceProvider {
        return ResourceProviderImpl(context)
    }

    /**
     * Built on the settings_shared_pref file. GetTintColorUseCase and TermsAndConditionsUseCase
     * both receive this one instance.
     */
    @Provides
    @Singleton
    fun provideSettingsRepository(
        @Named("settings_shared_pref") sharedPreferences: SharedPreferences,
        resourceProvider: ResourceProvider
    ): SettingsRepository {
        return SettingsRepositoryImpl(sharedPreferences, resourceProvider)
    }

    @Provides
    @Singleton
    fun provideEpgSettingsRepository(
        @Named("epg_settings_shared_pref") sharedPreferences: SharedPreferences,
        resourceProvider: ResourceProvider
    ): EpgSettingsRepository {
        return EpgSettingsRepositoryImpl(sharedPreferences, resourceProvider)
    }

    @Provides
    @Singleton
    fun provideVirtuoso(@ApplicationContext context: Context): Virtuoso {
        return Virtuoso(context).also {
            BackplaneManager.startVirtuoso(context, it)
        }
    }

    @Provides
    @Singleton
    fun provideMPXManager(@ApplicationContext context: Context): MPXManager {
        return MPXManager(context)
    }

    /**
     * The agent receives the same Virtuoso instance that AssetDao wraps, since both come from the
     * singleton binding above.
     */
    @Provides
    @Singleton
    fun provideDownloadAgent(
        @ApplicationContext context: Context,
        virtuoso: Virtuoso,
        assetDao: AssetDao,
        mpxManager: MPXManager
    ): DownloadAgent {
        return DownloadAgentImpl(context, virtuoso, assetDao, mpxManager)
    }

    @Provides
    @Singleton
    fun provideDownloadSettingsRepository(downloadAgent: DownloadAgent): DownloadSettingsRepository {
        return DownloadSettingsRepositoryImpl(downloadAgent)
    }

    @Provides
    @Singleton
    fun provideAssetDao(virtuoso: Virtuoso): AssetDao {
        return AssetDao(virtuoso)
    }

    @Provides
    @Singleton
    fun provideDownloadRepository(downloadAgent: DownloadAgent): DownloadRepository {
        return DownloadRepositoryImpl(downloadAgent)
    }

    /**
     * Delegates to TagManager.getInstance rather than constructing a TagManager.
     */
    @Provides
    @Singleton
    fun provideTagManager(@ApplicationContext context: Context): TagManager {
        return TagManager.getInstance(context)
    }

    /**
     * Combines TagManager with LegacyConfigRepository, so requesting this repository pulls in both
     * of those providers.
     */
    @Provides
    @Singleton
    fun provideConfigurationRepository(
        tagManager: TagManager,
        legacyConfigRepository: LegacyConfigRepository
    ): ConfigurationRepository {
        return ConfigurationRepositoryImpl(tagManager, legacyConfigRepository)
    }

    @Provides
    @Singleton
    fun provideLegacyConfigRepository(): LegacyConfigRepository {
        return LegacyConfigRepositoryImpl()
    }

    @Provides
    @Singleton
    fun provideGetTintColorUseCase(settingsRepository: SettingsRepository): GetTintColorUseCase {
        return GetTintColorUseCaseImpl(settingsRepository)
    }

    @Provides
    @Singleton
    fun provideIsNetworkAvailableUseCase(@ApplicationContext context: Context): IsNetworkAvailableUseCase {
        return IsNetworkAvailableUseCaseImpl(context)
    }

    /**
     * Built on EpgSettingsRepository, so it depends on the epg_settings_shared_pref file rather
     * than settings_shared_pref.
     */
    @Provides
    @Singleton
    fun provideIsUserLoggedInUseCase(epgSettingsRepository: EpgSettingsRepository): IsUserLoggedInUseCase {
        return IsUserLoggedInUseCaseImpl(epgSettingsRepository)
    }

    /**
     * Because it needs both repositories, building it also builds TagManager and
     * LegacyConfigRepository through ConfigurationRepository.
     */
    @Provides
    @Singleton
    fun provideTermsAndConditionsUseCase(
        settingsRepository: SettingsRepository,
        configurationRepository: ConfigurationRepository
    ): TermsAndConditionsUseCase {
        return TermsAndConditionsUseCaseImpl(settingsRepository, configurationRepository)
    }
}
