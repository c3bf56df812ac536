/*
 * Dagger module that builds each DAO with its no-argument constructor. The generated
 * DaoModule_Provide...Factory classes call these methods, and @Singleton lets the component reuse
 * the first instance instead of building a new DAO for each injection.
 */
package nz.co.solrovik.vod.data.dao;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Provides the DAOs the syncs write through, one of each per component.
 */
@Module
public class DaoModule {

    /**
     * The generated factory takes its name from this method, not from the ContentDao type:
     * DaoModule_ProvideProductDaoFactory.
     */
    @Provides
    @Singleton
    public ContentDao provideProductDao() {
        return new ContentDao();
    }

    @Provides
    @Singleton
    public SubContentDao provideSubContentDao() {
        return new SubContentDao();
    }

    @Provides
    @Singleton
    public HomeFeedDao provideHomeFeedDao() {
        return new HomeFeedDao();
    }

    @Provides
    @Singleton
    public FeaturedContentDao provideFeaturedContentDao() {
        return new FeaturedContentDao();
    }

    @Provides
    @Singleton
    public EpgDao provideEpgDao() {
        return new EpgDao();
    }

    @Provides
    @Singleton
    public BookmarkDao provideBookmarkDao() {
        return new BookmarkDao();
    }
}
