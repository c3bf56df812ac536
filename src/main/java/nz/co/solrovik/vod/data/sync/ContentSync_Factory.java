/*
 * Dagger factory for ContentSync that holds one provider per constructor argument and calls all
 * six on each get, so every get builds a new ContentSync. create wraps the providers, and
 * newContentSync constructs directly from ready values.
 */
package nz.co.solrovik.vod.data.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.SubContentDao;
import nz.co.solrovik.vod.data.rest.ContentRestService;
import nz.co.solrovik.vod.download2go.DownloadSyncManager;

public final class ContentSync_Factory implements Factory<ContentSync> {
  /**
   * Each provider stays unresolved until get, so whoever supplies it decides scoping and caching.
   */
  private final Provider<ContentRestService> contentRestServiceProvider;

  private final Provider<ContentDao> contentDaoProvider;

  private final Provider<SubContentDao> subContentDaoProvider;

  private final Provider<DownloadSyncManager> downloadSyncManagerProvider;

  private final Provider<Context> contextProvider;

  /**
   * This String is the source passed to restService.getContents on every sync.
   */
  private final Provider<String> contentSourceProvider;

  public ContentSync_Factory(
      Provider<ContentRestService> contentRestServiceProvider,
      Provider<ContentDao> contentDaoProvider,
      Provider<SubContentDao> subContentDaoProvider,
      Provider<DownloadSyncManager> downloadSyncManagerProvider,
      Provider<Context> contextProvider,
      Provider<String> contentSourceProvider) {
    this.contentRestServiceProvider = contentRestServiceProvider;
    this.contentDaoProvider = contentDaoProvider;
    this.subContentDaoProvider = subContentDaoProvider;
    this.downloadSyncManagerProvider = downloadSyncManagerProvider;
    this.contextProvider = contextProvider;
    this.contentSourceProvider = contentSourceProvider;
  }

  @Override
  public ContentSync get() {
    // Provider results are passed in the constructor's order, with context before contentSource.
    return new ContentSync(
        contentRestServiceProvider.get(),
        contentDaoProvider.get(),
        subContentDaoProvider.get(),
        downloadSyncManagerProvider.get(),
        contextProvider.get(),
        contentSourceProvider.get());
  }

  /**
   * Builds the factory without resolving any provider; values are fetched only when get runs.
   */
  public static Factory<ContentSync> create(
      Provider<ContentRestService> contentRestServiceProvider,
      Provider<ContentDao> contentDaoProvider,
      Provider<SubContentDao> subContentDaoProvider,
      Provider<DownloadSyncManager> downloadSyncManagerProvider,
      Provider<Context> contextProvider,
      Provider<String> contentSourceProvider) {
    return new ContentSync_Factory(
        contentRestServiceProvider,
        contentDaoProvider,
        subContentDaoProvider,
        downloadSyncManagerProvider,
        contextProvider,
        contentSourceProvider);
  }

  /**
   * Skips providers entirely: the caller supplies each dependency, including the content source
   * string, and gets a new ContentSync.
   */
  public static ContentSync newContentSync(
      ContentRestService restService,
      ContentDao contentDao,
      SubContentDao subContentDao,
      DownloadSyncManager downloadSyncManager,
      Context context,
      String contentSource) {
    return new ContentSync(
        restService,
        contentDao,
        subContentDao,
        downloadSyncManager,
        context,
        contentSource);
  }
}
