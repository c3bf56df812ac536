/*
 * Downloads eight consecutive one-day windows of programme guide events, turns each response into
 * Event rows stamped with the start time of the current sync pass, saves them, and then asks the
 * DAO to drop rows not stamped by this pass. sync() starts one request per day on io threads and
 * joins them with Observable.zip. The outcome is reported on the main thread through Status posts.
 * Those callbacks also clear the syncing flag that stops a second pass from starting while one is
 * running. The constructor only stores the three injected collaborators.
 */
package nz.co.solrovik.vod.data.sync;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.model.Event;
import nz.co.solrovik.vod.data.model.StringWrapper;
import nz.co.solrovik.vod.data.rest.EpgRestService;
import nz.co.solrovik.vod.data.rest.dto.EpgDTO;

/**
 * Implementation of EPG event sync.
 */
public class EpgSync extends ChildSync {

    private static final String logTag = "EpgSync";

    @NonNull
    private final EpgRestService restService;

    @NonNull
    private final EpgDao dao;

    /**
     * Sent with every events request as the first argument of getEvents.
     */
    @NonNull
    private final String token;

    @Inject
    public EpgSync(@NonNull EpgRestService restService,
                   @NonNull EpgDao dao,
                   @NonNull String token) {
        this.restService = restService;
        this.dao = dao;
        this.token = token;
    }

    @SuppressLint("CheckResult")
    @Override
    void sync() {
        Log.v(logTag, "Syncing EPG Events.");
        // Returns early while a pass is running; the flag is cleared only in onSyncCompleted or
        // onSyncFailed, so a pass that never ends keeps later calls out.
        if (isSyncing()) return;
        setSyncing(true);
        Status.post(typeName(), "IN-PROGRESS");

        // Read once so every window's rows and the final stale-row deletion share the same stamp;
        // each saved Event and genre carries this value as lastLocalUpdate.
        final long lastSyncStartTime = SyncService.getInstance().lastSyncStartTime;

        String channels = SkyConfigManager.getInstance().skyGoChannelIds;
        // TextUtils.isEmpty is true for null as well as "", so a missing channel list becomes ""
        // and the channelNumber field is never null.
        if (TextUtils.isEmpty(channels)) {
            channels = "";
        }

        // Get the synchronised date time
        Calendar cal = (Calendar) SkyMasterManager.getSynchronisedDateTime().clone();

        // Adjust the time components
        Calendar utcTime = Calendar.getInstance();
        //noinspection MagicConstant
        utcTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
                0, 0, 0);
        // Zeroing milliseconds too makes startTime exactly midnight of the synchronised year,
        // month and day, in the default time zone of Calendar.getInstance().
        utcTime.set(Calendar.MILLISECOND, 0);

        // Start of the current day and of the following day
        long startTime = utcTime.getTimeInMillis();
        // DAY_IN_MILLIS (86400000 ms) is 24 hours, so each window covers exactly one day.
        long endTime = startTime + DateUtils.DAY_IN_MILLIS;

        // Collects one Observable per day, in window order, for zip to join.
        List<Observable<Boolean>> combinedObs = new ArrayList<>();
        // Eight windows cover today plus the next seven days; window i runs from startTime +
        // i*DAY_IN_MILLIS to one day later.
        for (int i = 0; i < 8; i++) {

            // A fresh map each iteration because every request carries its own start and end, sent
            // as epoch milliseconds in decimal strings.
            Map<String, String> fields = new HashMap<>();
            fields.put("returnSynopsis", "true");
            fields.put("channelNumber", channels);
            fields.put("start", String.valueOf(startTime));
            fields.put("end", String.valueOf(endTime));
            fields.put("alias", String.valueOf("selepgsalias"));
            fields.put("limit", String.valueOf("10000"));
            fields.put("includeInFlights", String.valueOf(true));

            // store events in database
            Observable<Boolean> sync = restService.getEvents(token, fields)
                    .subscribeOn(Schedulers.io())
                    .map(dto -> storeEpgEventsFromDto(lastSyncStartTime, dto));
            combinedObs.add(sync);
            // Both bounds move by one day, so window i spans startTime + i days to startTime +
            // (i+1) days; with midnight M, the last window (i = 7) ends at M + 8 days.
            startTime = startTime + DateUtils.DAY_IN_MILLIS;
            endTime = endTime + DateUtils.DAY_IN_MILLIS;
        }

        Log.v(logTag, "Start Syncing EPG Events.");
        // zip waits for one emission from each of the eight sources and then calls the combiner
        // once, on the thread of the source that completed the set. An error from any request or
        // save skips the combiner, so no stale rows are deleted, and goes to onSyncFailed;
        // observeOn moves both callbacks to the main thread.
        Observable.zip(
                combinedObs,
                array -> clearStaleEventsOnSuccess(lastSyncStartTime, allSucceeded(array)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSyncCompleted, this::onSyncFailed);
        }

    /**
     * Runs inside map on the io thread of its request; an exception from the save fails that
     * source and so the whole zip.
     */
    private Boolean storeEpgEventsFromDto(long lastSyncStartTime, EpgDTO flag) throws Exception {
        return saveEpgEvents(flag, lastSyncStartTime);
    }

    /**
     * Runs once after every day's save. All days share lastSyncStartTime, so rows written by any day of
     * this pass keep their stamp and are not deleted.
     */
    private Boolean clearStaleEventsOnSuccess(final long lastSyncStartTime, final Boolean success)
            throws Exception {
        // Hands the shared stamp to deleteStaleEvents, whose true result becomes the value given
        // to onSyncCompleted.
        return deleteStaleEvents(lastSyncStartTime);
    }

    private static Boolean allSucceeded(final Object[] array) throws Exception {
        return Boolean.TRUE;
    }

    /**
     * Receives the combiner's result on the main thread, posts COMPLETED and clears the guard so
     * the next sync() can start.
     */
    private void onSyncCompleted(final Boolean allSucceeded) throws Exception {
        Log.d(logTag, "EPG Events sync finished successfully.");
        Status.post(typeName(), "COMPLETED");
        setSyncing(false);
    }

    /**
     * Receives the first error from any day's request or save; logs it, posts FAILED and clears
     * the guard so a later sync() can run again.
     */
    private void onSyncFailed(final Throwable error) throws Exception {
        Log.e(logTag, "EPG Events sync failed. " + error);
        LogUtils.logException(error);
        Status.post(typeName(), "FAILED");
        setSyncing(false);
    }

    private Boolean deleteStaleEvents(long lastSyncStartTime) {
        Log.d(logTag, "EPG Events to be cleared in database");
        // Rows saved in this pass carry lastSyncStartTime as lastLocalUpdate, so the DAO is given
        // that stamp to tell them apart from rows of earlier passes.
        dao.deleteAllNotUpdated(lastSyncStartTime);
        return true;
    }

    private Boolean saveEpgEvents(EpgDTO epgDTO, long lastSyncStartTime) {
        Log.d(logTag, "EPG Events to be stored in database");
        // A null body saves nothing but still returns true, so that day counts as done for zip.
        if (epgDTO != null) {
            dao.save(toEventModels(epgDTO.getEvents(), lastSyncStartTime));
        }
        return true;
    }

    private List<Event> toEventModels(List<EpgDTO.EventDTO> events, long lastSyncStartTime) {
        List<Event> eventsToSave = new ArrayList<>();
        // A null event list yields an empty list, which is still passed to dao.save.
        if (events != null) {
            for (EpgDTO.EventDTO event : events) {
                Event eventToSave = new Event();
                // Zero-pads to at least three digits, e.g. 7 becomes "007" and 1234 stays "1234".
                eventToSave.setChannelNumber(String.format("%03d",event.getChannelNumber()));
                eventToSave.setId(event.getId());
                eventToSave.setLastLocalUpdate(lastSyncStartTime);
                eventToSave.setRating(event.getRating());
                eventToSave.setSeriesId(event.getSeriesId());
                // Start and end arrive as millisecond strings and are stored as whole seconds in
                // an int; e.g. "90500" gives 90, as integer division drops the 500 ms. Null or
                // empty strings store 0, and Utils.parseLong gets 0L as its second argument.
                if (event.getStart() != null && event.getStart().length() > 0) {
                    eventToSave.setStart((int) (Utils.parseLong(event.getStart(), 0L) / 1000L));
                } else {
                    eventToSave.setStart(0);
                }
                if (event.getEnd()!= null && event.getEnd().length() > 0) {
                    eventToSave.setEnd((int) (Utils.parseLong(event.getEnd(), 0L) / 1000L));
                } else {
                    eventToSave.setEnd(0);
                }
                eventToSave.setSynopsis(event.getSynopsis());
                eventToSave.setTitle(event.getTitle());
                // Each genre is wrapped with the pass stamp, so genre rows also carry
                // lastSyncStartTime.
                if (event.getGenres() != null) {
                    for (String genre : event.getGenres()) {
                        eventToSave.getRealmGenres().add(new StringWrapper(genre, lastSyncStartTime));
                    }
                }
                eventsToSave.add(eventToSave);
            }
        }
        return eventsToSave;
    }

}
