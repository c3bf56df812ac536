/*
 * Assembles the objects for the promo screen: inject hands a PromoActivity its PromoPresenter.
 * PromoActivityModule builds that presenter from use cases created here and from dependencies
 * taken from an ApplicationComponent. Nothing is cached, so every inject call runs the private
 * create methods again and yields a new presenter and new promo use cases, while the repositories
 * come from whatever the ApplicationComponent returns. Builder is the only way to get an instance;
 * build needs an ApplicationComponent and supplies a default PromoActivityModule when none was
 * given.
 */
package nz.co.solrovik.common.injection.component;

import dagger.internal.Preconditions;

import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetForceUpgradeMessageUseCase;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCase;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoSplashImageUseCase;
import nz.co.solrovik.skyconrad.features.start.injection.PromoActivityModule;
import nz.co.solrovik.skyconrad.features.start.ui.presenter.PromoPresenter;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity;
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity_MembersInjector;

public final class DaggerActivityComponent implements ActivityComponent {
    /**
     * Both fields are assigned only in initFromBuilder and never reassigned, and every create
     * method reads them.
     */
    private PromoActivityModule promoActivityModule;
    private ApplicationComponent applicationComponent;

    private DaggerActivityComponent(Builder builder) {
        initFromBuilder(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private PromoInitialiseUseCase createPromoInitialiseUseCase() {
        // Each component-method result is null-checked before it is passed in, so a null
        // repository throws NullPointerException with the component-method message, while a null
        // return from the module throws with the @Provides message.
        return Preconditions.checkNotNull(
                promoActivityModule.providePromoInitUseCase(
                        Preconditions.checkNotNull(
                                applicationComponent.epgSettingsRepository(),
                                "Cannot return null from a non-@Nullable component method"),
                        Preconditions.checkNotNull(
                                applicationComponent.settingsRepository(),
                                "Cannot return null from a non-@Nullable component method"),
                        Preconditions.checkNotNull(
                                applicationComponent.downloadSettingsRepository(),
                                "Cannot return null from a non-@Nullable component method"),
                        Preconditions.checkNotNull(
                                applicationComponent.configurationRepositroy(),
                                "Cannot return null from a non-@Nullable component method"),
                        Preconditions.checkNotNull(
                                applicationComponent.isNetworkAvailableUseCase(),
                                "Cannot return null from a non-@Nullable component method")),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Asks the ApplicationComponent for the configuration repository again rather than reusing the
     * one fetched for the initialise use case; whether both calls see the same object depends on
     * that component.
     */
    private GetForceUpgradeMessageUseCase createGetForceUpgradeMessageUseCase() {
        return Preconditions.checkNotNull(
                promoActivityModule.provideGetForceUpgradeMessageUseCase(
                        Preconditions.checkNotNull(
                                applicationComponent.configurationRepositroy(),
                                "Cannot return null from a non-@Nullable component method")),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private PromoSplashImageUseCase createPromoSplashImageUseCase() {
        return Preconditions.checkNotNull(
                promoActivityModule.providePromoSplashImageUseCase(
                        Preconditions.checkNotNull(
                                applicationComponent.context(),
                                "Cannot return null from a non-@Nullable component method"),
                        Preconditions.checkNotNull(
                                applicationComponent.configurationRepositroy(),
                                "Cannot return null from a non-@Nullable component method")),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Java evaluates arguments left to right, so the tint colour use case is fetched first and the
     * three create methods run in the order shown; a null anywhere aborts the build before later
     * dependencies are requested.
     */
    private PromoPresenter createPromoPresenter() {
        return Preconditions.checkNotNull(
                promoActivityModule.providePromoPresenter(
                        Preconditions.checkNotNull(
                                applicationComponent.getTintColorUseCase(),
                                "Cannot return null from a non-@Nullable component method"),
                        createPromoInitialiseUseCase(),
                        Preconditions.checkNotNull(
                                applicationComponent.IsUserLoggedInUseCase(),
                                "Cannot return null from a non-@Nullable component method"),
                        Preconditions.checkNotNull(
                                applicationComponent.TermsAndConditionsUseCase(),
                                "Cannot return null from a non-@Nullable component method"),
                        createGetForceUpgradeMessageUseCase(),
                        createPromoSplashImageUseCase()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only references are copied, so calling a Builder setter after build does not change this
     * component.
     */
    private void initFromBuilder(Builder builder) {
        this.applicationComponent = builder.applicationComponent;
        this.promoActivityModule = builder.promoActivityModule;
    }

    @Override
    public void inject(PromoActivity activity) {
        injectPromoActivity(activity);
    }

    /**
     * Creates a fresh presenter for this call and stores it on the activity through the members
     * injector; the returned instance is the same object that was passed in.
     */
    private PromoActivity injectPromoActivity(PromoActivity instance) {
        PromoActivity_MembersInjector.injectPromoPresenter(instance, createPromoPresenter());
        return instance;
    }

    public static final class Builder {
        private PromoActivityModule promoActivityModule;
        private ApplicationComponent applicationComponent;

        private Builder() {
        }

        public ActivityComponent build() {
            // A missing module is not an error because a default one is created here, whereas a
            // missing ApplicationComponent cannot be made up, so build fails at once.
            if (promoActivityModule == null) {
                this.promoActivityModule = new PromoActivityModule();
            }
            if (applicationComponent == null) {
                throw new IllegalStateException(ApplicationComponent.class.getCanonicalName()
                                                + " must be set");
            }
            // Calling build again yields another component that shares the same module and
            // ApplicationComponent.
            return new DaggerActivityComponent(this);
        }

        public Builder promoActivityModule(PromoActivityModule promoActivityModule) {
            // Null is rejected at this call rather than at build, so the failure points at the
            // caller that passed it.
            this.promoActivityModule = Preconditions.checkNotNull(promoActivityModule);
            return this;
        }

        public Builder applicationComponent(ApplicationComponent applicationComponent) {
            this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
            return this;
        }
    }
}
