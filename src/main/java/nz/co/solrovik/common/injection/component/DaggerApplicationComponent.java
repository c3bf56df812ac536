/*
 * Holds the application-wide dependencies and hands them out through the ApplicationComponent
 * accessors. initFromBuilder wires one provider per dependency, and each CommonModule factory
 * receives the providers of the objects it needs. All except the context provider are wrapped in
 * DoubleCheck, so an object is built on its first get() and the same instance is returned for the
 * lifetime of this component. Accessors such as settingsRepository call get() on the matching
 * provider, while context and application call the ApplicationModule directly every time. A
 * Builder must supply the ApplicationModule; the CommonModule is created by default.
 */
package nz.co.solrovik.common.injection.component;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tagmanager.TagManager;
import com.briridor.virtuososdk.client.Virtuoso;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.config.ConfigurationRepository;
import nz.co.solrovik.common.config.LegacyConfigRepository;
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase;
import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCase;
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCase;
import nz.co.solrovik.common.download2go.DownloadAgent;
import nz.co.solrovik.common.download2go.DownloadSettingsRepository;
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository;
import nz.co.solrovik.common.injection.module.ApplicationModule;
import nz.co.solrovik.common.injection.module.ApplicationModule_ProvideApplicationContextFactory;
import nz.co.solrovik.common.injection.module.CommonModule;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideAssetDaoFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideConfigurationRepositoryFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideDownloadAgentFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideDownloadSettingsRepositoryFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideEpgSettingSharedPreferenceFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideEpgSettingsRepositoryFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideGetTintColorUseCaseFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideIsNetworkAvailableUseCaseFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideIsUserLoggedInUseCaseFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideLegacyConfigRepositoryFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideMPXManagerFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideResourceProviderFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideSettingSharedPreferenceFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideSettingsRepositoryFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideSkyConfigManagerFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideTagManagerFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideTermsAndConditionsUseCaseFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideUserManagerFactory;
import nz.co.solrovik.common.injection.module.CommonModule_ProvideVirtuosoFactory;
import nz.co.solrovik.common.resource.ResourceProvider;
import nz.co.solrovik.common.setting.SettingsRepository;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCase;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.download2go.AssetDao;
import nz.co.solrovik.vod.download2go.MPXManager;

public final class DaggerApplicationComponent implements ApplicationComponent {
    /**
     * Unlike the other providers it is not wrapped in DoubleCheck, so every get() asks the
     * ApplicationModule for the context again.
     */
    private Provider<Context> contextProvider;
    private Provider<SharedPreferences> settingSharedPreferenceProvider;
    private Provider<SkyConfigManager> skyConfigManagerProvider;
    private Provider<UserManager> userManagerProvider;
    private Provider<ResourceProvider> resourceProviderProvider;
    private Provider<SettingsRepository> settingsRepositoryProvider;
    private Provider<GetTintColorUseCase> getTintColorUseCaseProvider;
    /**
     * A second SharedPreferences provider, kept apart from settingSharedPreferenceProvider: it
     * feeds only the EPG settings repository and is not exposed by any accessor.
     */
    private Provider<SharedPreferences> epgSettingSharedPreferenceProvider;
    private Provider<EpgSettingsRepository> epgSettingsRepositoryProvider;
    private Provider<Virtuoso> provideVirtuosoProvider;
    private Provider<AssetDao> provideAssetDaoProvider;
    private Provider<MPXManager> mpxManagerProvider;
    private Provider<DownloadAgent> downloadAgentProvider;
    private Provider<DownloadSettingsRepository> downloadSettingsRepositoryProvider;
    private Provider<IsNetworkAvailableUseCase> isNetworkAvailableUseCaseProvider;
    private Provider<TagManager> tagManagerProvider;
    private Provider<LegacyConfigRepository> legacyConfigRepositoryProvider;
    private Provider<ConfigurationRepository> configurationRepositoryProvider;
    private Provider<IsUserLoggedInUseCase> isUserLoggedInUseCaseProvider;
    private Provider<TermsAndConditionsUseCase> termsAndConditionsUseCaseProvider;
    /**
     * Read only by context() and application(), which call the module directly instead of going
     * through contextProvider.
     */
    private ApplicationModule applicationModule;

    private DaggerApplicationComponent(Builder builder) {
        initFromBuilder(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initFromBuilder(Builder builder) {
        // Order matters throughout this method. Each factory receives the current value of a
        // provider field, so a provider must be assigned before any line that passes it on, or the
        // factory would be given null. For example, settingsRepositoryProvider needs
        // settingSharedPreferenceProvider and resourceProviderProvider, and both are set above it.
        this.contextProvider = ApplicationModule_ProvideApplicationContextFactory.create(builder.applicationModule);
        // DoubleCheck defers the factory call until the first get(), so building the component
        // creates none of these objects; after that, the one cached instance is returned to every
        // caller.
        this.settingSharedPreferenceProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideSettingSharedPreferenceFactory.create(builder.commonModule, contextProvider));
        this.skyConfigManagerProvider =
                DoubleCheck.provider(CommonModule_ProvideSkyConfigManagerFactory.create(builder.commonModule));
        this.userManagerProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideUserManagerFactory.create(builder.commonModule, contextProvider));
        this.resourceProviderProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideResourceProviderFactory.create(builder.commonModule, contextProvider));
        this.settingsRepositoryProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideSettingsRepositoryFactory.create(
                                builder.commonModule,
                                settingSharedPreferenceProvider,
                                resourceProviderProvider));
        // Depends on settingsRepositoryProvider, which the terms and conditions use case also
        // takes, so both use cases get the same cached repository.
        this.getTintColorUseCaseProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideGetTintColorUseCaseFactory.create(builder.commonModule, settingsRepositoryProvider));
        this.epgSettingSharedPreferenceProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideEpgSettingSharedPreferenceFactory.create(builder.commonModule, contextProvider));
        this.epgSettingsRepositoryProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideEpgSettingsRepositoryFactory.create(
                                builder.commonModule,
                                epgSettingSharedPreferenceProvider,
                                resourceProviderProvider));
        // One Virtuoso instance is shared: the asset DAO and the download agent both receive this
        // same provider, so after the first get() they see the same object.
        this.provideVirtuosoProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideVirtuosoFactory.create(builder.commonModule, contextProvider));
        this.provideAssetDaoProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideAssetDaoFactory.create(builder.commonModule, provideVirtuosoProvider));
        this.mpxManagerProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideMPXManagerFactory.create(builder.commonModule, contextProvider));
        // Takes four providers, including the Virtuoso and AssetDao ones, so its first get() can
        // set off creation of those in turn.
        this.downloadAgentProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideDownloadAgentFactory.create(
                                builder.commonModule,
                                contextProvider,
                                provideVirtuosoProvider,
                                provideAssetDaoProvider,
                                mpxManagerProvider));
        this.downloadSettingsRepositoryProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideDownloadSettingsRepositoryFactory.create(builder.commonModule, downloadAgentProvider));
        this.isNetworkAvailableUseCaseProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideIsNetworkAvailableUseCaseFactory.create(builder.commonModule, contextProvider));
        this.tagManagerProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideTagManagerFactory.create(builder.commonModule, contextProvider));
        this.legacyConfigRepositoryProvider =
                DoubleCheck.provider(CommonModule_ProvideLegacyConfigRepositoryFactory.create(builder.commonModule));
        // Built from the tag manager and legacy config providers; the same cached repository later
        // goes to the terms and conditions use case and to configurationRepositroy().
        this.configurationRepositoryProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideConfigurationRepositoryFactory.create(
                                builder.commonModule, tagManagerProvider, legacyConfigRepositoryProvider));
        // Takes the EPG settings repository, so the first use of this use case also creates the
        // EPG shared preferences behind it.
        this.isUserLoggedInUseCaseProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideIsUserLoggedInUseCaseFactory.create(builder.commonModule, epgSettingsRepositoryProvider));
        this.termsAndConditionsUseCaseProvider =
                DoubleCheck.provider(
                        CommonModule_ProvideTermsAndConditionsUseCaseFactory.create(
                                builder.commonModule,
                                settingsRepositoryProvider,
                                configurationRepositoryProvider));
        // Assigned last because only context() and application() read this field; the wiring above
        // took the module from the builder directly.
        this.applicationModule = builder.applicationModule;
    }

    @Override
    public SharedPreferences settingSharedPreference() {
        // Each provider-backed accessor returns its provider's cached instance, creating it and
        // any dependencies not yet created on the first call.
        return settingSharedPreferenceProvider.get();
    }

    @Override
    public SkyConfigManager skyConfigManager() {
        return skyConfigManagerProvider.get();
    }

    @Override
    public UserManager userManager() {
        return userManagerProvider.get();
    }

    @Override
    public ResourceProvider resourceProvider() {
        return resourceProviderProvider.get();
    }

    @Override
    public SettingsRepository settingsRepository() {
        return settingsRepositoryProvider.get();
    }

    @Override
    public GetTintColorUseCase getTintColorUseCase() {
        return getTintColorUseCaseProvider.get();
    }

    @Override
    public EpgSettingsRepository epgSettingsRepository() {
        return epgSettingsRepositoryProvider.get();
    }

    @Override
    public DownloadSettingsRepository downloadSettingsRepository() {
        return downloadSettingsRepositoryProvider.get();
    }

    @Override
    public IsNetworkAvailableUseCase isNetworkAvailableUseCase() {
        return isNetworkAvailableUseCaseProvider.get();
    }

    @Override
    public TagManager tagManager() {
        return tagManagerProvider.get();
    }

    @Override
    public ConfigurationRepository configurationRepositroy() {
        return configurationRepositoryProvider.get();
    }

    @Override
    public IsUserLoggedInUseCase IsUserLoggedInUseCase() {
        return isUserLoggedInUseCaseProvider.get();
    }

    @Override
    public TermsAndConditionsUseCase TermsAndConditionsUseCase() {
        return termsAndConditionsUseCaseProvider.get();
    }

    @Override
    public Context context() {
        // Unlike the provider-backed accessors, this calls the module on every call and throws
        // NullPointerException with this message if the module returns null.
        return Preconditions.checkNotNull(
                applicationModule.provideApplicationContext(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Application application() {
        // The same direct, uncached module call as context(), with the same null check.
        return Preconditions.checkNotNull(
                applicationModule.provideApplication(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static final class Builder {
        private ApplicationModule applicationModule;
        private CommonModule commonModule;

        private Builder() {
        }

        public ApplicationComponent build() {
            // The ApplicationModule has no default here, so build throws IllegalStateException
            // naming the class when it is missing.
            if (applicationModule == null) {
                throw new IllegalStateException(ApplicationModule.class.getCanonicalName()
                                                + " must be set");
            }
            if (commonModule == null) {
                // Every factory in initFromBuilder uses this default, and a module passed to
                // commonModule() replaces it entirely.
                this.commonModule = new CommonModule();
            }
            // Each build yields a separate component with its own DoubleCheck providers, so
            // singletons are not shared between two components built this way.
            return new DaggerApplicationComponent(this);
        }

        public Builder applicationModule(ApplicationModule applicationModule) {
            // Null is rejected when passed, so a module supplied explicitly is never null by the
            // time build checks it.
            this.applicationModule = Preconditions.checkNotNull(applicationModule);
            return this;
        }

        public Builder commonModule(CommonModule commonModule) {
            this.commonModule = Preconditions.checkNotNull(commonModule);
            return this;
        }
    }
}
