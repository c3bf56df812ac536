/*
 * Fetches the home feed asynchronously and rebuilds the stored rails from it. sync() enqueues a
 * single request. On a successful response, toHomeFeedDetails turns each item into a
 * HomeFeedDetail, writing featured items to the featured-content DAO as it goes, and adds a WATCH
 * TV rail. The rails are then saved and stale ones pruned by the lastSyncStartTime stamp. Status
 * posts report IN-PROGRESS, COMPLETED or FAILED, and the syncing flag blocks overlapping runs
 * until a callback clears it.
 */
package nz.co.solrovik.vod.data.sync;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.solrovik.skyconrad.network.APIConstants;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.vod.data.dao.FeaturedContentDao;
import nz.co.solrovik.vod.data.dao.HomeFeedDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.FeaturedContent;
import nz.co.solrovik.vod.data.model.HomeFeedDetail;
import nz.co.solrovik.vod.data.rest.HomeFeedRestService;
import nz.co.solrovik.vod.data.rest.dto.HomeFeedContentDTO;
import nz.co.solrovik.vod.data.rest.dto.HomeFeedDTO;
import nz.co.solrovik.vod.data.rest.dto.HomeFeedDetailDTO;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementation of Home feed sync.
 */
public class HomeFeedSync extends ChildSync {

    private static final String logTag = "HomeFeedSync";

    @NonNull
    private final HomeFeedRestService restService;

    @NonNull
    private final HomeFeedDao homeFeedDao;

    @NonNull
    private final FeaturedContentDao featuredContentDao;

    @NonNull
    private final String token;

    @Inject
    public HomeFeedSync(@NonNull HomeFeedRestService restService,
                        @NonNull HomeFeedDao homeFeedDao,
                        @NonNull FeaturedContentDao featuredContentDao,
                        @NonNull String token) {
        this.restService = restService;
        this.homeFeedDao = homeFeedDao;
        this.featuredContentDao = featuredContentDao;
        this.token = token;
    }

    @Override
    public void sync() {
        // Skips the call while a previous request is outstanding; both callback paths clear the
        // flag.
        if (isSyncing()) return;
        setSyncing(true);
        Status.post(typeName(), "IN-PROGRESS");

        Call<HomeFeedDTO> contentsCall = restService.getHomeFeed(token);
        contentsCall.enqueue(new Callback<HomeFeedDTO>() {

            @Override
            public void onResponse(@NonNull Call<HomeFeedDTO> call, @NonNull Response<HomeFeedDTO> response) {
                try {
                if (response.isSuccessful()) {
                    // One stamp for rails, view-more content and featured content, so each
                    // deleteAllNotUpdated call gets the same value the new rows were stamped with.
                    final long lastSyncStartTime = SyncService.getInstance().lastSyncStartTime;
                    // Featured rails are saved inside this call, before the rail list itself, so
                    // they are already stored even if the rail save below fails.
                    List<HomeFeedDetail> list = toHomeFeedDetails(response, lastSyncStartTime);
                    try {
                        homeFeedDao.save(list);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        // Reinitialise Realm with a fresh default configuration and retry.
                        Realm.init(SkyEPGApplication.getApplication());
                        // The replacement default configuration names the file with
                        // APIConstants.getProduct() and uses schema version 1.
                        // deleteRealmIfMigrationNeeded makes Realm delete the existing file
                        // instead of migrating when the schema differs.
                        RealmConfiguration config = new RealmConfiguration.Builder()
                                .name(APIConstants.getProduct())
                                .schemaVersion(1L)
                                .deleteRealmIfMigrationNeeded().build();
                        Realm.setDefaultConfiguration(config);
                        // Retried once only; a second exception is not caught here and leaves
                        // through the finally block.
                        homeFeedDao.save(list);
                    }
                    // Runs only after a save went through, so the DAO is asked to drop rails not
                    // stamped with lastSyncStartTime only once the new rails are stored.
                    homeFeedDao.deleteAllNotUpdated(lastSyncStartTime);
                    Status.post(typeName(), "COMPLETED");
                } else {
                    // A non-2xx response leaves the stored rails untouched and reports FAILED.
                    Log.d(logTag, "IN Response failure:  " + response.message());
                    Status.post(typeName(), "FAILED");
                }
                } finally {
                    // Clears the guard even when saving throws, so a later sync() is not blocked.
                    setSyncing(false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<HomeFeedDTO> call, @NonNull Throwable t) {
                // Called when the request itself fails; nothing is written, and the guard is
                // cleared before reporting.
                setSyncing(false);
                Status.post(typeName(), "FAILED");
                Log.d(logTag, "Home feed sync failed.", t);
                LogUtils.logException(t);
            }
        });
    }

    /**
     * Builds rails in item order, with railOrder equal to the item's index, then adds the WATCH TV
     * rail. The result is never empty: with no items it holds only WATCH TV.
     */
    private List<HomeFeedDetail> toHomeFeedDetails(Response<HomeFeedDTO> response, long lastSyncStartTime) {
        List<HomeFeedDetail> details = new ArrayList<>();
        if (response.body() != null && response.body().getItems() != null) {
            int railOrder = 0;
            for (HomeFeedDetailDTO homeFeedDetail : response.body().getItems()) {
                HomeFeedDetail detail = new HomeFeedDetail();
                detail.setLastLocalUpdate(lastSyncStartTime);

                // railOrder equals the loop position, so record is the same element as
                // homeFeedDetail.
                HomeFeedDetailDTO record = response.body().getItems().get(railOrder);
                detail.setName(record.getName());
                detail.setSection(record.getSection());
                detail.setDisplay(record.getDisplay());
                detail.setTitle(record.getTitle());
                detail.setRailOrder(railOrder);

                RealmList<Content> contents = new RealmList<>();
                detail.setContent(contents);
                Log.d(logTag, "Rail Title: " + record.getTitle());
                // Only a non-empty display picks a branch. DEFAULT sets the comma-separated
                // content ID string. FEATURED saves the items as featured content and leaves the
                // ID string unset. Any other value does neither.
                if (homeFeedDetail.getDisplay() != null && homeFeedDetail.getDisplay().length() > 0) {
                    if (homeFeedDetail.getDisplay().equalsIgnoreCase("DEFAULT")) {
                        // For the four browsable sections, compared ignoring case, the ID string
                        // ends with the view-more ID. E.g. ids a and b on a rail named Movies give
                        // "a,b,Movies_VIEWMORE"; with no ids it is ",Movies_VIEWMORE".
                        if(record.getSection() != null && (record.getSection().equalsIgnoreCase("tvshows") ||
                                record.getSection().equalsIgnoreCase("movies") || record.getSection().equalsIgnoreCase("sport") ||
                                record.getSection().equalsIgnoreCase("boxsets"))){
                            Log.d(logTag, "Rail Section: " + record.getSection());
                            String content = buildContentIdString(record);
                            content = content+","+record.getName()+"_VIEWMORE";
                            Log.d(logTag, "Rail Contents STRING: " + content);
                            detail.setFeedContentIDString(content);
                        } else {
                            Log.d(logTag, "Rail Section: " + record.getTitle());
                            String content = buildContentIdString(record);
                            Log.d(logTag, "Rail Contents STRING: " + content);
                            detail.setFeedContentIDString(content);
                        }
                    } else if (homeFeedDetail.getDisplay().equalsIgnoreCase("FEATURED")) {
                        Log.d(logTag, "Rail Display: " + record.getDisplay());
                        saveFeaturedContent(record, lastSyncStartTime);
                    }
                }
                // Whatever the display, these same four sections get a trailing view-more Content
                // whose id matches the suffix used in the ID string.
                if(record.getSection() != null && (record.getSection().equalsIgnoreCase("tvshows") ||
                        record.getSection().equalsIgnoreCase("movies") || record.getSection().equalsIgnoreCase("sport") ||
                        record.getSection().equalsIgnoreCase("boxsets"))) {
                    Content c = new Content();
                    c.setViewMore(true);
                    c.setId(record.getName()+"_VIEWMORE");
                    c.setLastLocalUpdate(lastSyncStartTime);
                    detail.getContent().add(c);
                }
                details.add(detail);
                railOrder++;
            }
        }
        // WATCH TV goes in list position 1, right after the first feed rail, with railOrder 1.
        if(details.size() > 0) {
            HomeFeedDetail nullRail = new HomeFeedDetail();
            nullRail.setLastLocalUpdate(lastSyncStartTime);
            nullRail.setName("WATCH TV");
            nullRail.setSection("");
            nullRail.setDisplay("COMPACT");
            nullRail.setTitle("WATCH TV");
            nullRail.setRailOrder(1L);
            details.add(1, nullRail);
        } else {
            // With no items, WATCH TV is the only rail, at railOrder 0.
            HomeFeedDetail nullRail = new HomeFeedDetail();
            nullRail.setLastLocalUpdate(lastSyncStartTime);
            nullRail.setName("WATCH TV");
            nullRail.setSection("");
            nullRail.setDisplay("COMPACT");
            nullRail.setTitle("WATCH TV");
            nullRail.setRailOrder(0L);
            details.add(nullRail);
        }
        return details;
    }

    /**
     * Joins non-empty content ids with commas, skipping null or empty ones, then cuts the trailing
     * comma; e.g. ids x, "", y build "x,y," and return "x,y". With no usable ids it returns "".
     * record.getContent() must be non-null, since the loop iterates it.
     */
    private String buildContentIdString(HomeFeedDetailDTO record) {
        String contentToAdd = "";
        List<HomeFeedContentDTO> contentDTOList = record.getContent();
        for (HomeFeedContentDTO contentDTO: contentDTOList) {
            Log.d(logTag, "Rail Contents ID: " + contentDTO.getId());
            if(contentDTO.getId() != null && contentDTO.getId().length() > 0) {
                contentToAdd = contentToAdd + contentDTO.getId() + ",";
            }
        }

        if (contentToAdd.length() > 0) {
            contentToAdd = contentToAdd.substring(0, contentToAdd.lastIndexOf(","));
        }

        return contentToAdd;
    }

    /**
     * Each item's order is its position in the rail, and items without an id use title then
     * subtitle as id, e.g. News and Live give NewsLive. Every FEATURED rail in one response passes
     * the same stamp to save and to deleteAllNotUpdated.
     */
    private void saveFeaturedContent(HomeFeedDetailDTO record, long lastLocalUpdate) {
        Log.d(logTag, "Featured Contents size: " + record.getContent().size());
        List<FeaturedContent> featuredContents = new ArrayList<>();
        int railOrder = 0;
        for (HomeFeedContentDTO contentDTO: record.getContent()) {
            Log.d(logTag, "Featured Contents ID: " + contentDTO.getId());
            // Null check
            FeaturedContent content = new FeaturedContent();
            if (!TextUtils.isEmpty(contentDTO.getId())) {
                content.setId(contentDTO.getId());
            } else {
                content.setId(contentDTO.getTitle() + contentDTO.getSubTitle());
            }
            content.setChannelNumber(contentDTO.getChannelNumber());
            content.setType(contentDTO.getType());
            content.setTitle(contentDTO.getTitle());
            content.setSubTitle(contentDTO.getSubTitle());
            content.setLink(contentDTO.getLink());
            content.setOrder(railOrder);
            content.setLandScapeImageURL(contentDTO.getImageURL());
            content.setLastLocalUpdate(lastLocalUpdate);
            featuredContents.add(content);
            railOrder++;
        }
        featuredContentDao.save(featuredContents);
        featuredContentDao.deleteAllNotUpdated(lastLocalUpdate);
    }

}
