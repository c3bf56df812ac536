/*
 * Sets the four sync fields of a SyncService from their providers. injectMembers pulls one value
 * from each provider per call, in the order all-content, home feed, EPG, bookmark, and writes it
 * straight into the matching public field. The static inject methods each set a single field, so a
 * caller can set one field without holding the providers.
 */
package nz.co.solrovik.vod.data.sync;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SyncService_MembersInjector implements MembersInjector<SyncService> {
  private final Provider<ContentSync> allContentSyncProvider;

  private final Provider<HomeFeedSync> homeFeedSyncProvider;

  private final Provider<EpgSync> epgSyncProvider;

  private final Provider<BookmarkSync> bookmarkSyncProvider;

  /**
   * Providers are held here, not resolved, so no sync object is built until injectMembers runs.
   */
  public SyncService_MembersInjector(Provider<ContentSync> allContentSyncProvider,
      Provider<HomeFeedSync> homeFeedSyncProvider, Provider<EpgSync> epgSyncProvider,
      Provider<BookmarkSync> bookmarkSyncProvider) {
    this.allContentSyncProvider = allContentSyncProvider;
    this.homeFeedSyncProvider = homeFeedSyncProvider;
    this.epgSyncProvider = epgSyncProvider;
    this.bookmarkSyncProvider = bookmarkSyncProvider;
  }

  public static MembersInjector<SyncService> create(
      Provider<ContentSync> allContentSyncProvider, Provider<HomeFeedSync> homeFeedSyncProvider,
      Provider<EpgSync> epgSyncProvider, Provider<BookmarkSync> bookmarkSyncProvider) {
    return new SyncService_MembersInjector(allContentSyncProvider, homeFeedSyncProvider,
        epgSyncProvider, bookmarkSyncProvider);
  }

  @Override
  public void injectMembers(SyncService instance) {
    // Each get() runs on every injection, so whether a later injection receives the same sync
    // object depends on each provider's scope.
    injectAllContentSync(instance, allContentSyncProvider.get());
    injectHomeFeedSync(instance, homeFeedSyncProvider.get());
    injectEpgSync(instance, epgSyncProvider.get());
    injectBookmarkSync(instance, bookmarkSyncProvider.get());
  }

  public static void injectAllContentSync(SyncService instance, ContentSync allContentSync) {
    instance.allContentSync = allContentSync;
  }

  public static void injectHomeFeedSync(SyncService instance, HomeFeedSync homeFeedSync) {
    instance.homeFeedSync = homeFeedSync;
  }

  public static void injectEpgSync(SyncService instance, EpgSync epgSync) {
    instance.epgSync = epgSync;
  }

  public static void injectBookmarkSync(SyncService instance, BookmarkSync bookmarkSync) {
    instance.bookmarkSync = bookmarkSync;
  }
}
