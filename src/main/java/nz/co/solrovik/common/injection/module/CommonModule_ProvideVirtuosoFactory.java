/*
 * Supplies the Virtuoso that CommonModule.provideVirtuoso builds from a Context. The AssetDao and
 * DownloadAgent factories both take a Provider<Virtuoso> of this type.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import com.briridor.virtuososdk.client.Virtuoso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonModule_ProvideVirtuosoFactory implements Factory<Virtuoso> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideVirtuosoFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Virtuoso get() {
    // The module is called again on each get(), so whether those consumers share one Virtuoso is
    // not decided by this class. A null result throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideVirtuoso(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Virtuoso> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideVirtuosoFactory(module, contextProvider);
  }
}
