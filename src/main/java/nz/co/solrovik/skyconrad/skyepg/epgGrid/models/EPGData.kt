/*
 * Holds the guide data as nullable collections: programs keyed by channel in insertion order,
 * events, channels and time slots, plus start and end times that default to 0.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.models

import nz.co.solrovik.skyconrad.model.Event
import nz.co.solrovik.skyconrad.skyepg.models.Channel

data class EPGData(val channelProgramData: LinkedHashMap<String, EPGChannelPrograms>? = null,
                   val programData: ArrayList<Event>? = null,
                   val channelData: List<Channel>? = null,
                   val timeData: ArrayList<EPGTimeData>? = null,
                   val startTime: Int = 0,
                   val endTime: Int = 0)
