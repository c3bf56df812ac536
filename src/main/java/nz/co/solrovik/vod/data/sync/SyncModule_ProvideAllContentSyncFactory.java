/*
 * Supplies ContentSync for dependency injection by delegating to SyncModule.provideAllContentSync.
 * On each call, get() pulls the content REST service, the content and sub-content DAOs, the
 * download sync manager and the Context from their providers. A null result is rejected with a
 * NullPointerException carrying the message shown, so values injected through get() are never
 * null. create() is a static shorthand for the constructor. The proxy method calls the module
 * directly with ready arguments and applies no null check.
 */
package nz.co.solrovik.vod.data.sync;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.SubContentDao;
import nz.co.solrovik.vod.data.rest.ContentRestService;
import nz.co.solrovik.vod.download2go.DownloadSyncManager;

import unnamed.SyncModule;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class SyncModule_ProvideAllContentSyncFactory implements Factory<ContentSync> {
  // The module whose provideAllContentSync does the construction; besides it the factory holds
  // only the five providers.
  private final SyncModule module;

  private final Provider<ContentRestService> contentRestServiceProvider;

  private final Provider<ContentDao> contentDaoProvider;

  private final Provider<SubContentDao> subContentDaoProvider;

  private final Provider<DownloadSyncManager> downloadSyncManagerProvider;

  private final Provider<Context> contextProvider;

  public SyncModule_ProvideAllContentSyncFactory(SyncModule module,
      Provider<ContentRestService> contentRestServiceProvider,
      Provider<ContentDao> contentDaoProvider, Provider<SubContentDao> subContentDaoProvider,
      Provider<DownloadSyncManager> downloadSyncManagerProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.contentRestServiceProvider = contentRestServiceProvider;
    this.contentDaoProvider = contentDaoProvider;
    this.subContentDaoProvider = subContentDaoProvider;
    this.downloadSyncManagerProvider = downloadSyncManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ContentSync get() {
    // All five providers are resolved on every call, so whether the returned ContentSync is shared
    // depends on the module method, not on this factory.
    return Preconditions.checkNotNull(module.provideAllContentSync(contentRestServiceProvider.get(), contentDaoProvider.get(), subContentDaoProvider.get(), downloadSyncManagerProvider.get(), contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentSync> create(SyncModule module,
      Provider<ContentRestService> contentRestServiceProvider,
      Provider<ContentDao> contentDaoProvider, Provider<SubContentDao> subContentDaoProvider,
      Provider<DownloadSyncManager> downloadSyncManagerProvider,
      Provider<Context> contextProvider) {
    return new SyncModule_ProvideAllContentSyncFactory(module, contentRestServiceProvider, contentDaoProvider, subContentDaoProvider, downloadSyncManagerProvider, contextProvider);
  }

  /** Proxies {@link SyncModule#provideAllContentSync(ContentRestService, ContentDao, SubContentDao, DownloadSyncManager, Context)}. */
  public static ContentSync proxyProvideAllContentSync(SyncModule instance,
      ContentRestService contentRestService, ContentDao contentDao, SubContentDao subContentDao,
      DownloadSyncManager downloadSyncManager, Context context) {
    // Unlike get(), a null from the module is returned as is.
    return instance.provideAllContentSync(contentRestService, contentDao, subContentDao, downloadSyncManager, context);
  }
}
