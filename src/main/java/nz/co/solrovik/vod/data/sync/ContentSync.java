/*
 * Pulls the content catalog from the REST service, turns each item into Content and SubContent
 * models stamped with the sync start time, saves them and prunes rows left from older runs. sync
 * drives the flow through an asynchronous Retrofit callback: parseContents converts the response,
 * the two DAOs store it, and syncDownloadsMetadata then reconciles downloads with the new catalog.
 * That second stage refreshes or removes each download's metadata, fetches a local image per
 * download and deletes images no download names. The inherited syncing flag is set before the call
 * and cleared in both callbacks.
 */
package nz.co.solrovik.vod.data.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

import nz.co.solrovik.skyconrad.firebase.RemoteConfigsManager;
import nz.co.solrovik.skyconrad.utils.DateFormatUtil;
import nz.co.solrovik.skyconrad.utils.FileUtils;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.dao.SubContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.StringWrapper;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.data.rest.ContentRestService;
import nz.co.solrovik.vod.data.rest.dto.ContentDTO;
import nz.co.solrovik.vod.data.rest.dto.ContentDetailDTO;
import nz.co.solrovik.vod.data.rest.dto.ImagesDTO;
import nz.co.solrovik.vod.data.rest.dto.SubContentDTO;
import nz.co.solrovik.vod.download2go.DownloadDTO;
import nz.co.solrovik.vod.download2go.DownloadSyncManager;
import nz.co.solrovik.vod.download2go.DownloadUtilsKt;
import nz.co.solrovik.vod.download2go.MetaData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContentSync extends ChildSync {
    private static final String TAG = "ContentSync";
    @NonNull
    private final ContentRestService restService;
    @NonNull
    private final ContentDao contentDao;
    @NonNull
    private final SubContentDao subContentDao;
    @NonNull
    private final DownloadSyncManager downloadSyncManager;
    @NonNull
    private final String contentSource;
    @NonNull
    private Context context;

    /**
     * Live image-download subscriptions keyed by a random UUID per download, so each one can be
     * disposed after its result is handled.
     */
    private HashMap<String, Disposable> pendingDisposables = new HashMap<>();

    @Inject
    public ContentSync(@NonNull ContentRestService restService, @NonNull ContentDao contentDao, @NonNull SubContentDao subContentDao, @NonNull DownloadSyncManager downloadSyncManager, @NonNull Context context, @NonNull String contentSource){
        this.restService = restService;
        this.contentDao = contentDao;
        this.subContentDao = subContentDao;
        this.downloadSyncManager = downloadSyncManager;
        this.contentSource = contentSource;
        this.context = context;
    }

    @Override
    public void sync(){
        // Returns at once while an earlier run is still flagged, so overlapping triggers make no
        // second network call.
        if (isSyncing())
            return;
        Log.v(TAG, "Running ContentSync Process.");
        setSyncing(true);
        Status.post(typeName(), "IN-PROGRESS");
        Log.v(TAG, "Making network calls.");
        // enqueue runs the call asynchronously, so sync returns before any of the callback code
        // below.
        restService.getContents(contentSource).enqueue(new Callback<ContentDTO>() {
            @Override
            public void onResponse(@NonNull Call<ContentDTO> call, @NonNull Response<ContentDTO> response) {
                if (response.isSuccessful()) {
                    Log.v(TAG, "Network call succeeded. Proceeding with the update");
                    // The sync start time is this run's stamp: it is written into every parsed row
                    // and then passed to the deletes.
                    long lastLocalUpdate = SyncService.getInstance().lastSyncStartTime;
                    List<Content> downloadedProductList = parseContents(response, lastLocalUpdate);
                    Log.v(TAG, "Content parsed and ready to be stored in database. Size: " + downloadedProductList.size());
                    contentDao.save(downloadedProductList);
                    // The deletes run after save, so the rows just written already carry the stamp
                    // they are given; parseContents gives the saved items' sub-contents the same
                    // stamp.
                    contentDao.deleteAllNotUpdated(lastLocalUpdate);
                    contentDao.deleteAllInvalidContent();
                    subContentDao.deleteAllNotUpdated(lastLocalUpdate);
                    //After updating the catalog we refresh the downloads metadata, fetch their images and delete the images no download uses.
                    syncDownloadsMetadata();
                    Status.post(typeName(), "COMPLETED");
                } else {
                    Log.d(TAG, "There was an error in the network call." + response.message());
                    Status.post(typeName(), "FAILED");
                }
                Log.v(TAG, "Finishing ContentSync process.");
                setSyncing(false);
            }

            @Override
            public void onFailure(@NonNull Call<ContentDTO> call, @NonNull Throwable t) {
                // Transport errors such as no connection end here; clearing the flag lets the next
                // sync run.
                setSyncing(false);
                Status.post(typeName(), "FAILED");
                Log.d(TAG, "Content sync failed.", t);
                LogUtils.logException(t);
            }
        });
    }

    /**
     * Maps each DTO item to a Content with its nested SubContent list; a null body yields an empty
     * list. Every row and every star and director wrapper gets lastLocalUpdate.
     */
    private List<Content> parseContents(@NonNull Response<ContentDTO> response, long lastLocalUpdate) {
        List<Content> downloadedProductList = new ArrayList<>();
        if (response.body() != null) {
            // getItems is iterated directly, so the body must carry an item list.
            for (ContentDetailDTO content : response.body().getItems()) {
                Content newContent = new Content();
                newContent.setLastLocalUpdate(lastLocalUpdate);
                newContent.setId(content.getId());
                newContent.setTitle(content.getTitle());
                newContent.setSynopsis(content.getSynopsis());
                newContent.setChannelNumber(content.getChannelNumber());
                newContent.setType(content.getType());
                newContent.setDuration(content.getDuration());
                newContent.setGenre(content.getGenre());
                newContent.setRating(content.getRating());
                if (content.getRating() != null && content.getRating().length() > 0) {
                    // The filter uses the part before "-", with 16 and 18 stored as R16 and R18
                    String rating = content.getRating().indexOf("-") > -1 ? content.getRating().substring(0, content.getRating().indexOf("-")) : content.getRating();
                    // For example "16-LV" is cut to "16" and stored as "R16", while "PG" has no
                    // dash and is stored unchanged; a null or empty rating leaves the filter value
                    // unset.
                    if (rating.equalsIgnoreCase("16") || rating.equalsIgnoreCase("18"))
                        newContent.setRatingForFilter("R".concat(rating));
                    else
                        newContent.setRatingForFilter(rating);
                }
                newContent.setSection(content.getSection());
                newContent.setAddDate(DateFormatUtil.getNZDate(content.getAddDate()));
                newContent.setExpiryDate(DateFormatUtil.getNZDate(content.getExpiryDate()));
                newContent.setEpisodeNumber(content.getEpisodeNumber());
                newContent.setSeasonNumber(content.getSeasonNumber());
                // viewMore is set false for every parsed item.
                newContent.setViewMore(false);
                newContent.setNew(content.isNew());
                newContent.setWrap(content.isWrap());
                newContent.setMediaId(content.getMediaId());
                newContent.setSeriesTitle(content.getSeriesTitle());
                newContent.setSubCode(content.getSubCode());
                newContent.setDownloadable(content.isDownloadable());
                newContent.setManifestUrl(content.getManifestUrl());
                // Stars and directors are wrapped one per name, each carrying the run's stamp.
                if (content.getStars() != null) {
                    for (String star : content.getStars()) {
                        newContent.getRealmStars().add(new StringWrapper(star, lastLocalUpdate));
                    }
                }
                if (content.getDirectors() != null) {
                    for (String director : content.getDirectors()) {
                        newContent.getRealmDirectors().add(new StringWrapper(director, lastLocalUpdate));
                    }
                }
                // Without an images block, both image URLs stay unset.
                if (content.getImages() != null) {
                    ImagesDTO images = content.getImages();
                    newContent.setPortraitImageURL(images.getPortraitImage());
                    newContent.setLandscapeImageURL(images.getLandscapeImage());
                }

                // An empty list is set even when the DTO has no sub-content, so the add loop below
                // always has a list to fill.
                newContent.setSubContent(new RealmList<>());
                if (content.getSubContent() != null) {
                    for (SubContentDTO subContent : content.getSubContent()) {
                        SubContent realmSubContent = new SubContent();
                        realmSubContent.setId(subContent.getId());
                        realmSubContent.setLastLocalUpdate(lastLocalUpdate);
                        realmSubContent.setSeriesTitle(subContent.getSeriesTitle());
                        realmSubContent.setEpisodeNumber(subContent.getEpisodeNumber());
                        realmSubContent.setEpisodeTitle(subContent.getEpisodeTitle());
                        realmSubContent.setSeasonNumber(subContent.getSeasonNumber());
                        realmSubContent.setEpisodeSynopsis(subContent.getEpisodeSynopsis());
                        realmSubContent.setRating(subContent.getRating());
                        realmSubContent.setDuration(subContent.getDuration());
                        realmSubContent.setNew(subContent.isNew());
                        realmSubContent.setAddDate(subContent.getAddDate());
                        realmSubContent.setExpiryDate(DateFormatUtil.getNZDate(subContent.getExpiryDate()));
                        realmSubContent.setMediaId(subContent.getMediaId());
                        realmSubContent.setDownloadable(subContent.isDownloadable());
                        realmSubContent.setManifestUrl(subContent.getManifestUrl());
                        newContent.getSubContent().add(realmSubContent);
                    }
                }
                downloadedProductList.add(newContent);
            }
        }
        return downloadedProductList;
    }

    /**
     * Order matters: metadata is refreshed first, and expired downloads are deleted during that
     * step. Each later step re-reads the list from downloadSyncManager rather than reusing the
     * first one.
     */
    private void syncDownloadsMetadata () {
        Log.v(TAG, "And now... we are going to update the downloads metadata");
        refreshAllDownloads();
        downloadImages();
        deleteStaleImages();
    }

    private void refreshAllDownloads() {
        List<DownloadDTO> downloadDTOList = downloadSyncManager.getAllDownloads();
        for (DownloadDTO dto : downloadDTOList) {
            refreshDownload(dto);
        }
    }

    private void downloadImages() {
        List<DownloadDTO> downloadDTOList = downloadSyncManager.getAllDownloads();
        for (DownloadDTO dto : downloadDTOList) {
            // A fresh key per download lets the subscriber find and remove its own disposable.
            String imageId = UUID.randomUUID().toString();
            // The file is saved in the images directory under the parent content ID, so downloads
            // that share a parent share one file.
            Disposable disposable = FileUtils
                .downloadFile(
                    VODUtils.getImageURL(dto.getMetaData().getParentThumbnailUrl(), "CatchupProductTileTab"),
                    FileUtils.getImagesFileDirPath(context) + dto.getMetaData().getParentContentID()
                )
                .onErrorResumeNext((throwable) -> {
                    Log.e(TAG, "Image download failed", throwable);
                    LogUtils.logException(new RuntimeException("Image download failed while syncing", throwable));
                    return Single.just("");
                })
                .subscribe((String path) -> {
                    MetaData metaData = dto.getMetaData();
                    // Only a non-empty path updates the metadata; the copy keeps every other value
                    // and puts the local path between the thumbnail URL and the parent content ID.
                    if (!path.isEmpty()) downloadSyncManager.updateMetadata(dto, metaData.copy(metaData.getTitle(),
                        metaData.getSubtitle(),
                        metaData.getEpisodeTitle(),
                        metaData.getEpisodeNumber(),
                        metaData.getSynopsis(),
                        metaData.getGenre(),
                        metaData.getRating(),
                        metaData.getDuration(),
                        metaData.getThumbnailUrl(),
                        path,
                        metaData.getParentContentID(),
                        metaData.getParentTitle(),
                        metaData.getParentSubtitle(),
                        metaData.getParentThumbnailUrl(),
                        metaData.getParentGenre(),
                        metaData.getParentRating(),
                        metaData.getPresentInCatalog()
                    ));
                    // Removes this download's subscription from the map and disposes it once the
                    // result is handled.
                    if (pendingDisposables.containsKey(imageId)) {
                        pendingDisposables.remove(imageId).dispose();
                    }
                });
            pendingDisposables.put(imageId, disposable);
        }
    }

    /**
     * Deletes every file in the images directory whose name is not the parent content ID of a
     * current download; files are matched by name only.
     */
    private void deleteStaleImages() {
        List<DownloadDTO> downloadDTOList = downloadSyncManager.getAllDownloads();
        List<String> parentIdList = new ArrayList<>();
        for (DownloadDTO dto : downloadDTOList) {
            parentIdList.add(dto.getMetaData().getParentContentID());
        }
        // This directory path is the same one downloadImages writes into.
        File dir = new File(FileUtils.getImagesFileDirPath(context));
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (!parentIdList.contains(file.getName())) {
                    Log.d(TAG, "delete image: " + file.getName());
                    file.delete();
                }
            }
        }
    }


    /**
     * Checks in turn: an expiry past the grace period deletes the download, and a matching
     * top-level Content or a parent-plus-SubContent pair rebuilds its metadata. Anything else is
     * marked unavailable. Any exception is logged and does not stop the loop in
     * refreshAllDownloads.
     */
    private void refreshDownload(DownloadDTO dto) {
        try {
            // The config value is in hours and becomes seconds: 48 gives 48 * 3600 = 172800.
            long expiredDuration = RemoteConfigsManager.INSTANCE.getConfigInt("expired_download_duration") * (60 * 60);
            // Expiry is compared in seconds, so the millisecond sync start time is divided by
            // 1000. With a 172800 s grace, an expiry of 1000000 is deleted once the start reaches
            // 1172801000 ms.
            if (dto.getExpiryDate() + expiredDuration < (SyncService.getInstance().lastSyncStartTime / 1000)) {
                Log.w(TAG, "A content will be deleted because it's expired. Content Id:" + dto.getContentId());
                downloadSyncManager.delete(dto);
                return;
            }
            Content content = contentDao.viewById(dto.getContentId());
            if (content != null) {
                Log.v(TAG, "A content metadata is going to be updated. Content Id:" + dto.getContentId());
                // A top-level match wins even if the download also has a parent content ID.
                MetaData metaData = DownloadUtilsKt.createMetadataFromContent(content);
                downloadSyncManager.updateMetadata(dto, metaData);
                return;
            }

            // A null parent content ID throws here and falls to the catch, so such a download is
            // neither updated nor marked unavailable.
            Content parentContent = contentDao.viewById(Objects.requireNonNull(dto.getMetaData().getParentContentID()));
            SubContent subContent = subContentDao.viewById(dto.getContentId());
            if (parentContent != null && subContent != null) {
                Log.v(TAG, "A subContent metadata is going to be updated. Content Id:" + dto.getContentId());
                MetaData metaData = DownloadUtilsKt.createMetadataFromSubContent(parentContent, subContent, context.getResources());
                downloadSyncManager.updateMetadata(dto, metaData);
                return;
            }
            Log.v(TAG, "A content with id " + dto.getContentId() + " was not found.");
            // Reached when the ID matches neither a top-level item nor a parent-plus-SubContent
            // pair; the download is not deleted here but passed to makeUnavailable.
            downloadSyncManager.makeUnavailable(dto);
        } catch (Exception ex) {
            Log.e(TAG, "Error trying to update a download metadata. Content Id: " + dto.getContentId() + ". Message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the simple class name, ContentSync, which is the key for Status posts.
     */
    @Override
    String typeName() {
        return super.typeName();
    }
}
