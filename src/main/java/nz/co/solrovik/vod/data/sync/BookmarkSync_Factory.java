package nz.co.solrovik.vod.data.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.BookmarkDao;

/**
 * Dagger factory that builds a new BookmarkSync on every get(); nothing is cached here.
 */
public final class BookmarkSync_Factory implements Factory<BookmarkSync> {
  private final Provider<BookmarkDao> bookmarkDaoProvider;

  private final Provider<Context> contextProvider;

  /**
   * Both String providers have the same type, so only their position maps them to the constructor;
   * swapping them swaps the arguments without a compile error.
   */
  private final Provider<String> stringProvider;

  private final Provider<String> stringProvider2;

  public BookmarkSync_Factory(
      Provider<BookmarkDao> bookmarkDaoProvider,
      Provider<Context> contextProvider,
      Provider<String> stringProvider,
      Provider<String> stringProvider2) {
    this.bookmarkDaoProvider = bookmarkDaoProvider;
    this.contextProvider = contextProvider;
    this.stringProvider = stringProvider;
    this.stringProvider2 = stringProvider2;
  }

  @Override
  public BookmarkSync get() {
    return new BookmarkSync(
        bookmarkDaoProvider.get(),
        contextProvider.get(),
        stringProvider.get(),
        stringProvider2.get());
  }

  /**
   * Static entry point that takes the same providers in the same order as the constructor.
   */
  public static Factory<BookmarkSync> create(
      Provider<BookmarkDao> bookmarkDaoProvider,
      Provider<Context> contextProvider,
      Provider<String> stringProvider,
      Provider<String> stringProvider2) {
    return new BookmarkSync_Factory(
        bookmarkDaoProvider, contextProvider, stringProvider, stringProvider2);
  }
}
