/*
 * Builds the data for the EPG grid on an IO thread and delivers it to the EpgView on the main
 * thread. Channels are loaded first into per-channel program buckets. Events for the configured
 * channel ids are then sorted into those buckets, flattened into one list and covered by half-hour
 * time slots. The shared fields are rebuilt on each load, and the result is an error when no
 * channels or no programs were found.
 */
package nz.co.solrovik.skyconrad.datasource

import androidx.lifecycle.Lifecycle
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import nz.co.solrovik.skyconrad.managers.SkyConfigManager
import nz.co.solrovik.skyconrad.managers.SkyMasterManager
import nz.co.solrovik.skyconrad.model.Event
import nz.co.solrovik.skyconrad.network.retrofit.exception.EmptyDataException
import nz.co.solrovik.skyconrad.skyepg.epgGrid.EpgView
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGChannelPrograms
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGData
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGTimeData
import nz.co.solrovik.skyconrad.skyepg.models.Channel
import nz.co.solrovik.skyconrad.utils.LogUtils
import nz.co.solrovik.vod.data.dao.EpgDao
import nz.co.solrovik.vod.ui.managers.VODChannelManager

class EpgDataSource(lifecycle: Lifecycle, private val epgView: EpgView) : DisposableDataSource(lifecycle) {

    companion object

    /**
     * These fields are shared between loadChannels and loadPrograms. Times are epoch seconds, and
     * channelPrograms is keyed by channel id and keeps the channel list's order.
     */
    private lateinit var channelData: List<Channel>
    private var startTime: Int = 0
    private var endTime: Int = 0
    private var channelPrograms = linkedMapOf<String, EPGChannelPrograms>()
    private var programData = ArrayList<Event>()
    private var timeData = ArrayList<EPGTimeData>()

    fun getData() {
        // The subscription is handed to disposeOnDestroy, tied to the lifecycle given to the
        // constructor.
        disposeOnDestroy(createEpgData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data ->
                    epgView.onSuccess(data)
                }, { e ->
                    epgView.onError(e)
                }
            ))
    }

    private fun createEpgData(): Single<EPGData> {
        return Single.create { emitter ->
            loadChannels()
            // Must follow loadChannels, since programs are only kept for channels whose buckets it
            // created.
            loadPrograms()
            if (programData.isNotEmpty() && channelPrograms.isNotEmpty()) {
                emitter.onSuccess(EPGData(channelPrograms, programData, channelData, timeData, startTime, endTime))
            } else {
                emitter.onError(EmptyDataException())
            }
        }
    }

    private fun loadChannels() {
        // Each load builds new collections, so the EPGData handed to the view earlier is never
        // changed under it, and channels gone from the table are gone from the grid.
        synchronized(this) {
            channelData = VODChannelManager.getInstance().getChannelsFromDBForEPGScreen().toCollection(ArrayList())
            channelPrograms = linkedMapOf()
            for (channel in channelData) {
                channelPrograms[channel.getId()] = EPGChannelPrograms(channel, ArrayList<Event>())
            }
        }
    }

    private fun loadPrograms() {
        programData = ArrayList()

        val startDate = SkyMasterManager.getSynchronisedDateTime()
        val endDate = SkyMasterManager.getSynchronisedDateTime()
        // Start is the synchronised current time. End is midnight of the current day plus eight
        // days, so the window covers the rest of today plus seven full days.
        endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0) // remove time elements
        endDate.add(Calendar.DAY_OF_YEAR, 8) // set an 8 day period
        // Set the start and end dates
        startTime = (startDate.getTimeInMillis() / 1000).toInt()
        endTime = (endDate.getTimeInMillis() / 1000).toInt()

        for (event in getEventsForChannels(
            SkyConfigManager.getInstance().skyGoChannelIds,
            startTime.toLong(),
            endTime.toLong()
        )) {
            // Events whose channel has no bucket are dropped from the grid.
            channelPrograms[event.channel]?.apply {
                this.programData?.add(event)
            }

            // Find start time
            if (event.start < startTime) {
                // startTime moves back to the earliest event start, so a programme already airing
                // at the current time is shown from its beginning.
                startTime = event.start
            }
        }

        try {
            // Flattening follows channel order and overwrites each event's channel with its
            // bucket's channel id. An exception stops the loop but keeps the events added so far.
            for (programs in channelPrograms.values) {
                for (event in programs.programData) {
                    event.channel = programs.channelData.id
                    programData.add(event)
                }
            }
        } catch (e: Exception) {
            LogUtils.logException(e)
        }

        timeData = ArrayList()
        // Slots start at startTime rounded down to a half hour: a startTime of 5000 gives 5000 -
        // 1400 = 3600, then 5400, 7200 and so on while below endTime.
        var halfHour = startTime - startTime % 1800
        while (halfHour < endTime) {
            timeData.add(EPGTimeData(halfHour.toLong()))
            halfHour += 1800
        }
    }

    /**
     * Use this method running on background thread
     */
    private fun getEventsForChannels(channelIds: String, from: Long, to: Long): ArrayList<Event> {
        // Trailing empty pieces are dropped, so "1,2," yields ["1", "2"]. DAO results are copied
        // into new Event objects, with genres converted by Event.createGenreString.
        val channelIdArray = channelIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return EpgDao().getEventsBetweenDatesByChannelIds(from, to, channelIdArray).mapTo(ArrayList<Event>()) { event ->
            Event(
                event.getId(),
                event.channelNumber,
                event.title,
                event.getSynopsis(),
                Event.createGenreString(event.getRealmGenres()),
                event.rating,
                event.start,
                event.end,
                event.seriesId
            )
        }
    }

}
