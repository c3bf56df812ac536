/*
 * Dagger factory that builds a BookmarkSync from four providers. It calls each provider once per
 * get, so every get returns a new instance.
 */
package nz.co.solrovik.vod.data.sync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.BookmarkDao;

public final class BookmarkSync_Factory implements Factory<BookmarkSync> {
  private final Provider<BookmarkDao> bookmarkDaoProvider;

  private final Provider<Context> contextProvider;

  /**
   * Both token providers have type String, so only argument position tells them apart; this one
   * feeds the third constructor parameter.
   */
  private final Provider<String> tokenProvider;

  private final Provider<String> mpxTokenProvider;

  public BookmarkSync_Factory(
      Provider<BookmarkDao> bookmarkDaoProvider,
      Provider<Context> contextProvider,
      Provider<String> tokenProvider,
      Provider<String> mpxTokenProvider) {
    this.bookmarkDaoProvider = bookmarkDaoProvider;
    this.contextProvider = contextProvider;
    this.tokenProvider = tokenProvider;
    this.mpxTokenProvider = mpxTokenProvider;
  }

  @Override
  public BookmarkSync get() {
    return new BookmarkSync(
        bookmarkDaoProvider.get(),
        contextProvider.get(),
        tokenProvider.get(),
        mpxTokenProvider.get());
  }

  /**
   * Static entry point that wraps the providers without calling them; nothing is resolved until
   * get runs.
   */
  public static Factory<BookmarkSync> create(
      Provider<BookmarkDao> bookmarkDaoProvider,
      Provider<Context> contextProvider,
      Provider<String> tokenProvider,
      Provider<String> mpxTokenProvider) {
    return new BookmarkSync_Factory(
        bookmarkDaoProvider, contextProvider, tokenProvider, mpxTokenProvider);
  }
}
