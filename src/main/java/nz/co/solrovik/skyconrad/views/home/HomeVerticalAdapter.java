/*
 * Feeds a vertical list of channel rows that appears endless: it reports a very large item count
 * and maps each position back to a channel by modulo. Each row is a HomeHorizontalScrollerView, or
 * the mini subclass when the adapter is built with TYPE_MINI, and binding passes the mapped
 * channel to that row's setData. setData must receive a non-empty list before any row is bound.
 */
package nz.co.solrovik.skyconrad.views.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nz.co.solrovik.skyconrad.model.Channel;

public class HomeVerticalAdapter extends RecyclerView.Adapter<HomeVerticalAdapter.HomeVerticalViewHolder> {
    public static class HomeVerticalViewHolder extends RecyclerView.ViewHolder {
        HomeVerticalViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MINI = 1;

    private ArrayList<Channel> channels;
    private int infiniteOffset;
    private Context context;
    private int type;

    public HomeVerticalAdapter(Context context, int _type) {
        this.context = context;
        this.type = _type;
    }

    public void setData(ArrayList<Channel> channels) {
        // A null or empty list is ignored, which keeps the previous channels and offset and avoids
        // a modulo by zero.
        if (channels == null || channels.isEmpty()) {
            return;
        }
        this.channels = channels;
        // Integer.MAX_VALUE >> 2 is 536,870,911; with 5 channels the offset is 536,870,910, a
        // multiple of 5, so getInfiniteCurrentItemIndex(0) maps back to channel 0.
        int maxInt = Integer.MAX_VALUE >> 2;
        infiniteOffset = maxInt - maxInt % channels.size();
    }

    @NonNull
    @Override
    public HomeVerticalAdapter.HomeVerticalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (type == TYPE_NORMAL) {
            return new HomeVerticalViewHolder(new HomeHorizontalScrollerView(context));
        } else {
            return new HomeVerticalViewHolder(new MiniHomeHorizontalScrollerView(context));
        }
    }

    /**
     * The cast holds because both view kinds built in onCreateViewHolder extend
     * HomeHorizontalScrollerView.
     */
    @Override
    public void onBindViewHolder(@NonNull HomeVerticalAdapter.HomeVerticalViewHolder holder, int position) {
        ((HomeHorizontalScrollerView)holder.itemView).setData(channels.get(getRealCurrentItemIndex(position)));

    }

    public int getRealCurrentItemIndex(int position) {
        if (channels == null) {
            return 0;
        }
        // For example, with 5 channels position 12 gives index 2.
        return position % channels.size();
    }

    public int getInfiniteCurrentItemIndex(int position) {
        return position + infiniteOffset;
    }

    @Override
    public int getItemCount() {
        // 1,073,741,823 items, which is more than infiniteOffset, so positions starting at the
        // offset stay inside the count.
        return channels == null ? 0 : Integer.MAX_VALUE >> 1;
    }
}
