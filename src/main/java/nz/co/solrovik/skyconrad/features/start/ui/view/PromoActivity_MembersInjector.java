/*
 * Supplies PromoActivity with its PromoPresenter for Dagger: the provider is kept from
 * construction, and each injectMembers call takes a presenter from it and writes it straight into
 * the activity's presenter field.
 */
package nz.co.solrovik.skyconrad.features.start.ui.view;

import dagger.MembersInjector;

import javax.inject.Provider;

import nz.co.solrovik.skyconrad.features.start.ui.presenter.PromoPresenter;

public final class PromoActivity_MembersInjector implements MembersInjector<PromoActivity> {
  private final Provider<PromoPresenter> presenterProvider;

  public PromoActivity_MembersInjector(Provider<PromoPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<PromoActivity> create(Provider<PromoPresenter> presenterProvider) {
    return new PromoActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(PromoActivity instance) {
    // Whether this gives a fresh presenter or a shared one depends on how the provider is bound.
    injectPromoPresenter(instance, presenterProvider.get());
  }

  public static void injectPromoPresenter(PromoActivity instance, PromoPresenter presenter) {
    instance.presenter = presenter;
  }
}
