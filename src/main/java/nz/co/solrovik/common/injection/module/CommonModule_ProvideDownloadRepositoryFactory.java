/*
 * Supplies a DownloadRepository by passing a DownloadAgent, of the type
 * CommonModule_ProvideDownloadAgentFactory produces, to CommonModule.provideDownloadRepository.
 */
package nz.co.solrovik.common.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.download2go.DownloadAgent;
import nz.co.solrovik.common.download2go.DownloadRepository;

public final class CommonModule_ProvideDownloadRepositoryFactory
    implements Factory<DownloadRepository> {
  private final CommonModule module;

  private final Provider<DownloadAgent> downloadAgentProvider;

  public CommonModule_ProvideDownloadRepositoryFactory(
      CommonModule module, Provider<DownloadAgent> downloadAgentProvider) {
    this.module = module;
    this.downloadAgentProvider = downloadAgentProvider;
  }

  @Override
  public DownloadRepository get() {
    // The agent is requested afresh on each call, so whether two repositories share one agent
    // depends on the DownloadAgent provider passed in, not on this class. A null result throws
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideDownloadRepository(downloadAgentProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DownloadRepository> create(
      CommonModule module, Provider<DownloadAgent> downloadAgentProvider) {
    return new CommonModule_ProvideDownloadRepositoryFactory(module, downloadAgentProvider);
  }
}
