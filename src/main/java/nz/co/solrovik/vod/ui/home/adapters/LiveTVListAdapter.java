/*
 * Shows the ordered live channel list as channel logos followed by one final entry that opens the
 * TV guide. The constructor reads the list from VODChannelManager once and keeps that same list
 * object, whose last element is the blank entry appended by initializeLiveChannelsWithOrder.
 * getItemViewType marks the last position as type 0. onCreateViewHolder inflates the "more" layout
 * with two triangle images for it, and onBindViewHolder tints those and routes a tap to the TV
 * guide. Every other position loads the channel's live logo with Picasso, and a tap opens that
 * channel by its ID.
 */
package nz.co.solrovik.vod.ui.home.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.squareup.picasso.Picasso;

import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.main.HomeActivity;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.ui.home.NavigationTarget;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;
import nz.co.solrovik.vod.ui.managers.VODChannelManager;

public class LiveTVListAdapter extends RecyclerView.Adapter<LiveTVListAdapter.LiveTVViewHolder> {

    /**
     * This is the same list instance VODChannelManager holds as its live list, so clearing or
     * refilling it there changes what this adapter shows.
     */
    private List<VODChannelManager.SkyGoChannel> channels;
    /**
     * The click handlers navigate with this context rather than with the clicked view's context.
     */
    private Context context;


    public LiveTVListAdapter(Context pcontext) {
        context = pcontext;
        channels = VODChannelManager.getInstance().getLiveChannelsListOrdered();
    }

    /**
     * Only the last position is type 0, and it holds the blank entry; all others are type 1. With
     * an empty list no position matches, and with a one-element list position 0 is the "more"
     * entry.
     */
    @Override
    public int getItemViewType(int position) {
        // The last item is the "more" entry leading to the TV guide
        if (position ==  channels.size()-1) {
            Log.d("Extra","positionn:"+position + " data.size: " + channels.size());
            return 0;
        }
        return 1;
    }

    @Override
    public LiveTVListAdapter.LiveTVViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
        // Only type 0 holders get topTriangle and bottomTriangle assigned; onBindViewHolder reads
        // them only for the last position, which is the one type 0 position.
        switch (viewType) {
            case 0:
                // Inflate special view
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_more_livetv_item, parent, false);
                LiveTVViewHolder viewHolder = new LiveTVViewHolder(view);

                viewHolder.topTriangle = view.findViewById(R.id.imageViewTopTriangle);
                viewHolder.bottomTriangle = view.findViewById(R.id.imageViewBottomTriangle);


                return viewHolder;
            case 1:
                // Construct and inflate default view
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.live_channels_item, parent, false);

                viewHolder = new LiveTVViewHolder(view);
                return viewHolder;
        }
        return new LiveTVViewHolder(null);
    }


    @Override
    public void onBindViewHolder(LiveTVViewHolder holder, final int position) {
        // Position is always below getItemCount, so the remainder leaves it unchanged; for the
        // last position this is the blank entry with no ID or logo.
        final VODChannelManager.SkyGoChannel channel = channels.get(position % channels.size());
        if (position == channels.size() - 1 ) {
            Utils.colorDrawablewithTintColor(holder.itemView.getContext(), holder.topTriangle.getDrawable());
            Utils.colorDrawablewithTintColor(holder.itemView.getContext(), holder.bottomTriangle.getDrawable());
            final LiveTVListAdapter t = this;

            // For the "more" entry the whole item view takes the tap, and the return skips the
            // logo load and channel listener below.
            InstrumentationCallbacks.setOnClickListenerCalled(holder.itemView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    t.onTvGuideClick(v);

                }
            });

            return;
        }
        Log.d("ChanneLogo", VODUtils.getChannelLogoURL(VODChannelManager.getInstance().getChannelLogoURLLiveForChannelNumber(channel.skyGOChannelID), "LiveTVChannelLogoTab"));
        // The live logo URL is found by matching the channel ID in the live list, then passed
        // through VODUtils.getChannelLogoURL with a tab key. The placeholder shows while loading
        // and on failure, and fit() scales the image to the ImageView.
        Picasso.get()
                .load(VODUtils.getChannelLogoURL(VODChannelManager.getInstance().getChannelLogoURLLiveForChannelNumber(channel.skyGOChannelID), "LiveTVChannelLogoTab"))
                .placeholder(R.drawable.channel_placeholder)
                .error(R.drawable.channel_placeholder)
                .fit()
                .into(holder.imageView);

        final LiveTVListAdapter t = this;

        // For normal channels only the logo image takes taps; the listener keeps the bound
        // position, and the channel is looked up again when tapped.
        InstrumentationCallbacks.setOnClickListenerCalled(holder.imageView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t.onChannelClick(position, v);

            }
        });

    }

    private void onTvGuideClick(View v) {
        VODHomeActivity.navigateTo(this.context, NavigationTarget.TV_GUIDE, true);
    }

    /**
     * Records an analytics event before handing the channel ID to HomeActivity.push; position
     * indexes the list as it stands at tap time.
     */
    private void onChannelClick(int position, View v) {
        SkyEPGApplication.getApplication().trackEvent("LiveTVRailPlay", "Tap", "VOD Tracking");
        VODChannelManager.SkyGoChannel channel = channels.get(position % channels.size());

        HomeActivity.push(this.context, channel.skyGOChannelID, true);

    }


    /**
     * The count includes the trailing blank entry.
     */
    @Override
    public int getItemCount() {
        return channels.size();
    }

    public class LiveTVViewHolder extends RecyclerView.ViewHolder {

        private ImageView topTriangle;
        private ImageView bottomTriangle;
        ImageView imageView;

        /**
         * Every holder looks up imageView here; the triangle views are assigned afterwards by
         * onCreateViewHolder, only for the "more" layout.
         */
        LiveTVViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageview);
        }

    }


}
