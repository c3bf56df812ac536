/*
 * Dagger component that wires SyncService. It assembles network, DAO and module dependencies once
 * in initialize; on each inject it builds fresh ContentSync, HomeFeedSync, EpgSync and
 * BookmarkSync objects and sets them on the service. Retrofit, its Gson and OkHttp client, the
 * REST services and the DAOs sit behind DoubleCheck providers, so every sync the component builds
 * shares one instance of each. The sync objects and the DownloadSyncManager come straight from
 * module methods and are not cached. Builder makes the component and fills in default modules,
 * except for AndroidModule.
 */
package nz.co.solrovik.vod.data.sync;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.skyconrad.managers.AndroidModule;
import nz.co.solrovik.vod.data.dao.BookmarkDao;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.DaoModule;
import nz.co.solrovik.vod.data.dao.DaoModule_ProvideBookmarkDaoFactory;
import nz.co.solrovik.vod.data.dao.DaoModule_ProvideEpgDaoFactory;
import nz.co.solrovik.vod.data.dao.DaoModule_ProvideFeaturedContentDaoFactory;
import nz.co.solrovik.vod.data.dao.DaoModule_ProvideHomeFeedDaoFactory;
import nz.co.solrovik.vod.data.dao.DaoModule_ProvideProductDaoFactory;
import nz.co.solrovik.vod.data.dao.DaoModule_ProvideSubContentDaoFactory;
import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.dao.FeaturedContentDao;
import nz.co.solrovik.vod.data.dao.HomeFeedDao;
import nz.co.solrovik.vod.data.dao.SubContentDao;
import nz.co.solrovik.vod.data.rest.ContentRestService;
import nz.co.solrovik.vod.data.rest.EpgRestService;
import nz.co.solrovik.vod.data.rest.HomeFeedRestService;
import nz.co.solrovik.vod.data.rest.RestModule;
import nz.co.solrovik.vod.data.rest.RestModule_ProvideEpgRestServiceFactory;
import nz.co.solrovik.vod.data.rest.RestModule_ProvideGsonFactory;
import nz.co.solrovik.vod.data.rest.RestModule_ProvideHeadersInterceptorFactory;
import nz.co.solrovik.vod.data.rest.RestModule_ProvideHomeFeedRestServiceFactory;
import nz.co.solrovik.vod.data.rest.RestModule_ProvideOkHttpClientFactory;
import nz.co.solrovik.vod.data.rest.RestModule_ProvideRetrofitFactory;
import nz.co.solrovik.vod.data.rest.RestModule_ProvideTVShowsRestServiceFactory;
import nz.co.solrovik.vod.download2go.DownloadModule;
import nz.co.solrovik.vod.download2go.DownloadSyncManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import unnamed.SyncModule;

public final class DaggerSyncServiceComponent implements SyncServiceComponent {
    /**
     * DoubleCheck providers below create their value on first get and return that same instance
     * afterwards for this component.
     */
    private Provider<Gson> gsonProvider;
    private Provider<Interceptor> headersInterceptorProvider;
    private Provider<OkHttpClient> okHttpClientProvider;
    private Provider<Retrofit> retrofitProvider;
    private Provider<ContentRestService> contentRestServiceProvider;
    private Provider<ContentDao> contentDaoProvider;
    private Provider<SubContentDao> subContentDaoProvider;
    /**
     * These modules are kept as plain references because their methods are called directly on each
     * request rather than through a provider.
     */
    private AndroidModule androidModule;
    private DownloadModule downloadModule;
    private SyncModule syncModule;
    private Provider<HomeFeedRestService> homeFeedRestServiceProvider;
    private Provider<HomeFeedDao> homeFeedDaoProvider;
    private Provider<FeaturedContentDao> featuredContentDaoProvider;
    private Provider<EpgRestService> epgRestServiceProvider;
    private Provider<EpgDao> epgDaoProvider;
    private Provider<BookmarkDao> bookmarkDaoProvider;

    private DaggerSyncServiceComponent(Builder builder) {
        initialize(builder);
    }

    /**
     * Entry point; modules may be set in any order before build.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Calls DownloadModule on every request rather than caching the result, using the app context;
     * a null from either module method throws NullPointerException with the message shown.
     */
    private DownloadSyncManager getDownloadSyncManager() {
        return Preconditions.checkNotNull(downloadModule.provideDownloadSyncManager(Preconditions.checkNotNull(androidModule.appContext(),
                "Cannot return null from a non-@Nullable @Provides method")),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * ContentSync comes from SyncModule.provideAllContentSync, not from ContentSync_Factory, so the
     * content source is chosen inside the module.
     */
    private ContentSync getContentSync() {
        // A null from provideAllContentSync or appContext throws NullPointerException before
        // injection.
        return Preconditions.checkNotNull(syncModule.provideAllContentSync(contentRestServiceProvider.get(), contentDaoProvider.get(),
                subContentDaoProvider.get(), getDownloadSyncManager(),
                Preconditions.checkNotNull(androidModule.appContext(), "Cannot return null from a non-@Nullable @Provides method")),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Home feed sync gets the home feed REST service and both feed DAOs from their cached
     * providers.
     */
    private HomeFeedSync getHomeFeedSync() {
        return Preconditions.checkNotNull(syncModule.provideHomeFeedSync(homeFeedRestServiceProvider.get(), homeFeedDaoProvider.get(),
                featuredContentDaoProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private EpgSync getEpgSync() {
        return Preconditions.checkNotNull(syncModule.provideEpgSync(epgRestServiceProvider.get(), epgDaoProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Supplies BookmarkSync's third constructor argument from provideSkyAccessToken; unlike the
     * other module results, it is not null-checked.
     */
    private String getFirstBookmarkString() {
        return syncModule.provideSkyAccessToken(Preconditions.checkNotNull(androidModule.appContext(),
                "Cannot return null from a non-@Nullable @Provides method"));
    }

    /**
     * Supplies the fourth argument from provideMpxToken, matching the order BookmarkSync_Factory
     * uses for its two String providers.
     */
    private String getSecondBookmarkString() {
        return syncModule.provideMpxToken(Preconditions.checkNotNull(androidModule.appContext(),
                "Cannot return null from a non-@Nullable @Provides method"));
    }

    /**
     * BookmarkSync is constructed directly here, and both strings are fetched again on each call.
     */
    private BookmarkSync getBookmarkSync() {
        return new BookmarkSync(bookmarkDaoProvider.get(),
                Preconditions.checkNotNull(androidModule.appContext(), "Cannot return null from a non-@Nullable @Provides method"),
                getFirstBookmarkString(), getSecondBookmarkString());
    }

    /**
     * Order matters: OkHttp needs the interceptor provider, Retrofit needs Gson and OkHttp, and
     * each REST service needs Retrofit, so each must be assigned before it is passed on. All three
     * REST services share one Retrofit.
     */
    private void initialize(Builder builder) {
        gsonProvider = DoubleCheck.provider(RestModule_ProvideGsonFactory.create(builder.restModule));
        headersInterceptorProvider = DoubleCheck.provider(RestModule_ProvideHeadersInterceptorFactory.create(builder.restModule));
        okHttpClientProvider = DoubleCheck.provider(RestModule_ProvideOkHttpClientFactory.create(builder.restModule, headersInterceptorProvider));
        retrofitProvider = DoubleCheck.provider(RestModule_ProvideRetrofitFactory.create(builder.restModule, gsonProvider, okHttpClientProvider));
        contentRestServiceProvider = DoubleCheck.provider(RestModule_ProvideTVShowsRestServiceFactory.create(builder.restModule, retrofitProvider));
        contentDaoProvider = DoubleCheck.provider(DaoModule_ProvideProductDaoFactory.create(builder.daoModule));
        subContentDaoProvider = DoubleCheck.provider(DaoModule_ProvideSubContentDaoFactory.create(builder.daoModule));
        // Module references are copied from the builder, which build has already filled, so none
        // of them is null.
        androidModule = builder.androidModule;
        downloadModule = builder.downloadModule;
        syncModule = builder.syncModule;
        homeFeedRestServiceProvider = DoubleCheck.provider(RestModule_ProvideHomeFeedRestServiceFactory.create(builder.restModule, retrofitProvider));
        homeFeedDaoProvider = DoubleCheck.provider(DaoModule_ProvideHomeFeedDaoFactory.create(builder.daoModule));
        featuredContentDaoProvider = DoubleCheck.provider(DaoModule_ProvideFeaturedContentDaoFactory.create(builder.daoModule));
        epgRestServiceProvider = DoubleCheck.provider(RestModule_ProvideEpgRestServiceFactory.create(builder.restModule, retrofitProvider));
        epgDaoProvider = DoubleCheck.provider(DaoModule_ProvideEpgDaoFactory.create(builder.daoModule));
        // The bookmark DAO is cached like the others, though only getBookmarkSync uses it.
        bookmarkDaoProvider = DoubleCheck.provider(DaoModule_ProvideBookmarkDaoFactory.create(builder.daoModule));
    }

    @Override
    public void inject(SyncService service) {
        injectSyncService(service);
    }

    /**
     * Each sync is built anew per injection while the DAOs and REST services behind it are shared;
     * ContentSync is injected first and BookmarkSync last.
     */
    private SyncService injectSyncService(SyncService service) {
        SyncService_MembersInjector.injectAllContentSync(service, getContentSync());
        SyncService_MembersInjector.injectHomeFeedSync(service, getHomeFeedSync());
        SyncService_MembersInjector.injectEpgSync(service, getEpgSync());
        SyncService_MembersInjector.injectBookmarkSync(service, getBookmarkSync());
        return service;
    }

    public static final class Builder {
        private RestModule restModule;
        private DaoModule daoModule;
        private AndroidModule androidModule;
        private DownloadModule downloadModule;
        private SyncModule syncModule;

        private Builder() {}

        /**
         * RestModule, DaoModule, DownloadModule and SyncModule default to new instances;
         * AndroidModule has no default, and its absence throws IllegalStateException.
         */
        public SyncServiceComponent build() {
            if (restModule == null) {
                restModule = new RestModule();
            }
            if (daoModule == null) {
                daoModule = new DaoModule();
            }
            if (androidModule == null) {
                throw new IllegalStateException(AndroidModule.class.getCanonicalName() + " must be set");
            }
            if (downloadModule == null) {
                downloadModule = new DownloadModule();
            }
            if (syncModule == null) {
                syncModule = new SyncModule();
            }
            // The constructor runs initialize at once, so every provider exists before inject can
            // be called.
            return new DaggerSyncServiceComponent(this);
        }

        /**
         * Each setter rejects null with NullPointerException and returns the builder for chaining;
         * a later call replaces an earlier module.
         */
        public Builder syncModule(SyncModule module) {
            syncModule = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder restModule(RestModule module) {
            restModule = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder daoModule(DaoModule module) {
            daoModule = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder downloadModule(DownloadModule module) {
            downloadModule = Preconditions.checkNotNull(module);
            return this;
        }

        public Builder androidModule(AndroidModule module) {
            androidModule = Preconditions.checkNotNull(module);
            return this;
        }
    }
}
