package unnamed;

import android.content.Context;

import androidx.annotation.Nullable;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.DaoModule;
import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.dao.FeaturedContentDao;
import nz.co.solrovik.vod.data.dao.HomeFeedDao;
import nz.co.solrovik.vod.data.dao.SubContentDao;
import nz.co.solrovik.vod.data.rest.ContentRestService;
import nz.co.solrovik.vod.data.rest.EpgRestService;
import nz.co.solrovik.vod.data.rest.HomeFeedRestService;
import nz.co.solrovik.vod.data.rest.RestModule;
import nz.co.solrovik.vod.data.sync.ContentSync;
import nz.co.solrovik.vod.data.sync.EpgSync;
import nz.co.solrovik.vod.data.sync.HomeFeedSync;
import nz.co.solrovik.vod.download2go.DownloadModule;
import nz.co.solrovik.vod.download2go.DownloadSyncManager;

/**
 * Builds the child syncs of SyncService, each pointed at its endpoint from the configuration
 * (VODUtils), and the two tokens BookmarkSync sends with.
 */
@Module(includes = {RestModule.class, DaoModule.class, DownloadModule.class})
public class SyncModule {

    @Provides
    @Named("allContentSync")
    public ContentSync provideAllContentSync(ContentRestService contentRestService, ContentDao contentDao,
                                             SubContentDao subContentDao, DownloadSyncManager downloadSyncManager,
                                             Context context) {
        return new ContentSync(contentRestService, contentDao, subContentDao, downloadSyncManager, context,
                VODUtils.allContentURL);
    }

    @Provides
    public HomeFeedSync provideHomeFeedSync(HomeFeedRestService restService, HomeFeedDao homeFeedDao,
                                            FeaturedContentDao featuredContentDao) {
        return new HomeFeedSync(restService, homeFeedDao, featuredContentDao, VODUtils.homeFeedURL);
    }

    @Provides
    public EpgSync provideEpgSync(EpgRestService restService, EpgDao dao) {
        return new EpgSync(restService, dao, VODUtils.epgEventsURL);
    }

    @Provides
    @Nullable
    @Named("sky_access_token")
    public String provideSkyAccessToken(Context context) {
        return SkySharedPrefData.getAuthSessionToken(context);
    }

    @Provides
    @Nullable
    @Named("mpx_token")
    public String provideMpxToken(Context context) {
        return SkySharedPrefData.getMpxToken(context);
    }
}
