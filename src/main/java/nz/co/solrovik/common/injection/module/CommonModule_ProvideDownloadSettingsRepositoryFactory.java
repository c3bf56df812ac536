/*
 * Supplies a DownloadSettingsRepository built from a DownloadAgent. It takes the same input type
 * as the DownloadRepository factory, so both can be wired to one DownloadAgent provider.
 */
package nz.co.solrovik.common.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.download2go.DownloadAgent;
import nz.co.solrovik.common.download2go.DownloadSettingsRepository;

public final class CommonModule_ProvideDownloadSettingsRepositoryFactory
    implements Factory<DownloadSettingsRepository> {
  private final CommonModule module;

  private final Provider<DownloadAgent> downloadAgentProvider;

  public CommonModule_ProvideDownloadSettingsRepositoryFactory(
      CommonModule module, Provider<DownloadAgent> downloadAgentProvider) {
    this.module = module;
    this.downloadAgentProvider = downloadAgentProvider;
  }

  @Override
  public DownloadSettingsRepository get() {
    // Every call goes through the agent provider and the module method again, with no caching
    // here. If the module returns null, this throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideDownloadSettingsRepository(downloadAgentProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DownloadSettingsRepository> create(
      CommonModule module, Provider<DownloadAgent> downloadAgentProvider) {
    return new CommonModule_ProvideDownloadSettingsRepositoryFactory(
        module, downloadAgentProvider);
  }
}
