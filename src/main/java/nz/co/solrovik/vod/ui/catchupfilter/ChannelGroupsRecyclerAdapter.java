/*
 * Supplies a RecyclerView with six fixed channel-group rows, each pairing a display title with its
 * index and an array of channel code strings. The list starts empty, so nothing shows until
 * setData builds the groups and refreshes the view. Binding then writes each title into its row in
 * upper case. A tap on a row goes from its view holder to clickListener with the row's adapter
 * position.
 */
package nz.co.solrovik.vod.ui.catchupfilter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.R;

public class ChannelGroupsRecyclerAdapter extends RecyclerView.Adapter<ChannelGroupsRecyclerAdapter.ChannelGroupsViewHolder> {
    /**
     * setData replaces this list as a whole rather than editing it, and getData returns this same
     * list object.
     */
    private List<ChannelGroupButton> data;
    private ItemClickListener clickListener;

    ChannelGroupsRecyclerAdapter() {
        data = new ArrayList<>();
    }

    public List<ChannelGroupButton> getData() {
        return data;
    }

    public class ChannelGroupButton {
        final String title;
        final int index; //index starting from 0, position of the group in the list
        /**
         * The constructor stores the array reference it is given. A code may belong to more than
         * one group; "037", for example, is in both the movies and kids groups.
         */
        final String[] channelCodes;

        ChannelGroupButton(String title, int index, String[] channelCodes) {
            this.title = title;
            this.index = index;
            this.channelCodes = channelCodes;
        }
    }

    public class ChannelGroupsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView icon;

        ChannelGroupsViewHolder(View itemView) {
            super(itemView);
            // Registers this holder as the row's click listener through the instrumentation
            // callback, so taps on the row reach onClick.
            InstrumentationCallbacks.setOnClickListenerCalled(itemView, this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
            // removed or the data is being refreshed, and that value is passed to the listener
            // unchanged.
            if (clickListener != null) clickListener.onClickChannelGroup(view, getAdapterPosition());
        }
    }

    @Override
    @NonNull
    public ChannelGroupsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filters_list_item_step2, parent, false);
        ChannelGroupsViewHolder viewHolder = new ChannelGroupsViewHolder(view);
        viewHolder.title = view.findViewById(R.id.textViewFilterScreen);
        viewHolder.icon = view.findViewById(R.id.imageViewFilterScreen);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelGroupsViewHolder holder, int position) {
        // Bound positions run from 0 to data.size() - 1, so the modulo leaves them as they are;
        // position 4 of 6, for example, stays 4. An empty list is never bound, because
        // getItemCount is then 0.
        ChannelGroupButton item = data.get(position % data.size());
        // Converted with the default locale, so "Kids & family Channels" shows as "KIDS & FAMILY
        // CHANNELS".
        holder.title.setText(item.title.toUpperCase());
    }

    /**
     * Gets the number of channel groups.
     *
     * @return The total number of channel groups.
     */
    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setData() {
        // A full notify is needed because the list object itself is swapped, so RecyclerView must
        // rebind every row.
        data = buildChannelGroups();
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onClickChannelGroup(View view, int position);
    }

    /**
     * Builds the titles and code arrays as parallel arrays and joins them by index, so group i
     * gets channelTexts[i] and channelCodes[i]. Both arrays hold six entries, and the title count
     * bounds the loop.
     */
    private ArrayList<ChannelGroupButton> buildChannelGroups() {
        ArrayList<ChannelGroupButton> channelGroupButtons = new ArrayList<>();
        String[][] channelCodes = new String[6][];
        channelCodes[0] = new String[]{"011", "015", "004", "005", "013", "010", "006", "007"};
        channelCodes[1] = new String[]{"032", "033", "034", "036", "037", "039", "030", "031"};
        channelCodes[2] = new String[]{"051", "052", "053", "054", "055", "056", "057", "058", "060", "999"};
        channelCodes[3] = new String[]{"070", "071", "072", "073", "074", "075", "076"};
        channelCodes[4] = new String[]{"101", "102", "104", "100", "105", "103", "037"};
        channelCodes[5] = new String[]{"016", "017", "018", "014"};
        String[] channelTexts = new String[]{
                "Entertainment Channels",
                "Movies Channels",
                "SPORT Channels",
                "Factual Channels",
                "Kids & family Channels",
                "Lifestyle Channels"
        };
        for (int index = 0; index < channelTexts.length; index++) {
            channelGroupButtons.add(new ChannelGroupButton(channelTexts[index],index, channelCodes[index]));
        }
        return channelGroupButtons;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type. RecyclerView therefore creates
        // a separate holder for each position instead of reusing one from another position.
        return position;
    }
}
