/*
 * Supplies the grid's views as one flat position range: programme cells first, then channel cells,
 * then time header cells, with view types 0, 1 and 2. onBindViewHolder subtracts the earlier
 * ranges' counts to index each list. The layout manager's CellLayout.index values follow the same
 * order, so setData and setupLayoutInfo need the same EPGData.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridCell;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridChannelCell;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.cells.EPGGridTimeCell;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGData;
import nz.co.solrovik.skyconrad.skyepg.epgGrid.models.EPGTimeData;
import nz.co.solrovik.skyconrad.skyepg.models.Channel;

public class EPGGridRecyclerAdapter extends RecyclerView.Adapter<EPGGridRecyclerAdapter.ViewHolder> {

    /**
     * Range sizes cached by setData; getItemViewType, onBindViewHolder and getItemCount all rely
     * on them matching the lists.
     */
    private int programCount, channelCount, timeCount;
    private ArrayList<Event> programData = new ArrayList<>();
    private List<Channel> channelData = new ArrayList<>();
    private ArrayList<EPGTimeData> timeData = new ArrayList<>();
    private Callback.In<Event> eventClickCallback;
    private Callback.In<Channel> selectChannelCallback;

    public EPGGridRecyclerAdapter(Context context) {

    }

    /**
     * Replaces only the lists and counts; nothing here notifies observers of the change.
     */
    public void setData(EPGData epgData) {
        this.programData = epgData.getProgramData();
        this.channelData = epgData.getChannelData();
        this.timeData = epgData.getTimeData();

        this.programCount = programData.size();
        this.channelCount = channelData.size();
        this.timeCount = timeData.size();
    }

    /**
     * Applied when a programme view is created, not when it is bound, so set it before views
     * exist; holders already created keep the callback they got.
     */
    public void setOnEventClickCallback(Callback.In<Event> eventClickCallback) {
        this.eventClickCallback = eventClickCallback;
    }

    @Override
    public int getItemViewType(int position) {
        // With 100 programmes and 20 channels, position 110 is type 1 and position 120 is type 2.
        if (position < programCount) {
            return 0;
        } else if (position < programCount + channelCount) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public EPGGridRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EPGGridRecyclerAdapter.ViewHolder holder;

        switch (viewType) {
            case 0:
                EPGGridCell cell = EPGGridCell.Inflate(parent.getContext(), parent);
                cell.setOnClickCallback(eventClickCallback);
                holder = new ViewHolder(cell);

                break;

            case 1:
                EPGGridChannelCell channelCell = EPGGridChannelCell.Inflate(parent.getContext(), parent, true);
                holder = new ViewHolder(channelCell);
                break;

            case 2:
                EPGGridTimeCell timeCell = EPGGridTimeCell.Inflate(parent.getContext(), parent);
                holder = new ViewHolder(timeCell);
                break;

            // getItemViewType only returns 0, 1 or 2, so this branch isn't reached.
            default:
                assert false;
                holder = null;
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(EPGGridRecyclerAdapter.ViewHolder holder, int position) {
        if (position < programCount) {
            holder.asProgramCell().onBind(programData.get(position));
            return;
        }

        // Rebases into the channel list: with 100 programmes, position 105 binds channel 5.
        position -= programCount;

        if (position < channelCount) {
            holder.asChannelCell().onBind(channelData.get(position));
            holder.asChannelCell().setIsFavouriteCallback(Channel::isFavourite);
            holder.asChannelCell().UpdateIsFavourite();
            // Set on every bind, so a later setSelectChannelCallback reaches reused holders the
            // next time they are bound.
            holder.asChannelCell().setSelectChannelCallback(selectChannelCallback);
            return;
        }

        position -= channelCount;
        // Positions past all three ranges bind nothing.
        if (position < timeCount) {
            holder.asTimeCell().onBind(timeData.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return programCount + channelCount + timeCount;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        EPGGridCell asProgramCell() {
            return (EPGGridCell) itemView;
        }

        EPGGridTimeCell asTimeCell() {
            return (EPGGridTimeCell) itemView;
        }

        EPGGridChannelCell asChannelCell() {
            return (EPGGridChannelCell) itemView;
        }
    }

    public void setSelectChannelCallback(Callback.In<Channel> selectChannelCallback) {
        this.selectChannelCallback = selectChannelCallback;
    }
}
