/*
 * Holds one Channel together with a list of Event objects. The constructor keeps the given
 * references and each getter returns those same objects, so any change made to the list through
 * one holder is seen by every other holder.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.models;

import java.util.ArrayList;

import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.models.Channel;

public class EPGChannelPrograms {

    private Channel channelData = null;
    private ArrayList<Event> programData;

    public EPGChannelPrograms(Channel channelData, ArrayList<Event> programData) {
        this.channelData = channelData;
        this.programData = programData;
    }

    public Channel getChannelData() {
        return channelData;
    }

    public ArrayList<Event> getProgramData() {
        return programData;
    }


}
