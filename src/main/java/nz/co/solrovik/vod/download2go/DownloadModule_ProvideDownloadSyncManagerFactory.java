/*
 * Supplies DownloadSyncManager objects to the injector. Each get() takes a Context from its
 * provider and calls the module's provide method, which builds a new manager every time. A null
 * result is rejected with an exception naming the non-nullable binding, and create() is the static
 * way to build the factory.
 */
package nz.co.solrovik.vod.download2go;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DownloadModule_ProvideDownloadSyncManagerFactory implements Factory<DownloadSyncManager> {
    private final DownloadModule module;

    private final Provider<Context> contextProvider;

    public DownloadModule_ProvideDownloadSyncManagerFactory(DownloadModule module,
                                                            Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public DownloadSyncManager get() {
        return Preconditions.checkNotNull(
                module.provideDownloadSyncManager(contextProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DownloadSyncManager> create(
            DownloadModule module, Provider<Context> contextProvider) {
        return new DownloadModule_ProvideDownloadSyncManagerFactory(module, contextProvider);
    }
}
