/*
 * Binds a list of Content items into tiles for one horizontal rail, choosing per position between
 * a normal tile and a view-more tile. getItemViewType returns 0 for items whose isViewMore() is
 * true and 1 otherwise. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * either tints the view-more arrows or fills the tile. The rail type given to the constructor goes
 * into both kinds of holder: tiles report it back through ContentClickListener on a tap, and the
 * view-more tile maps it to the index it opens in CatchUpActivity.
 */
package nz.co.solrovik.vod.ui.home.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.utilities.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.ui.catchup.CatchUpActivity;
import nz.co.solrovik.vod.ui.managers.VODChannelManager;

public class ContentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as an empty list so counts work before setData is called; setData may later store
     * null, which getItemCount and onBindViewHolder treat as empty.
     */
    private List<Content> contents = Collections.emptyList();
    protected ContentClickListener clickListener;
    protected int railType;

    public interface ContentClickListener {
        void onContentClick(Content content, int railType);
    }

    public ContentListAdapter(ContentClickListener contentClickListener, int railType) {
        this.clickListener = contentClickListener;
        this.railType = railType;
    }

    /**
     * Keeps the caller's list object itself and calls no notify method, so the caller must call
     * notifyDataSetChanged or attach the adapter afterwards for the change to show.
     */
    public void setData(List<Content> tabContents) {
        this.contents = tabContents;
    }

    @Override
    public int getItemViewType(int position) {
        Content content = contents.get(position);
        // The values 0 and 1 are the contract with onCreateViewHolder and onBindViewHolder, which
        // both test for 0 to pick the view-more layout and holder.
        if (content.isViewMore()) {
            // This item is view more item;
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_more_item, viewGroup, false);
            // The view-more holder gets only the rail type and not the click listener, because its
            // tap opens the catch-up screen directly.
            return new ViewMoreViewHolder(view, railType);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.most_popular_item, viewGroup, false);
        return new MostPopularViewHolder(view, clickListener, railType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Hides the recycled row and returns before any list access when there is no data.
        if (contents == null || contents.isEmpty()) {
            viewHolder.itemView.setVisibility(View.GONE);
            return;
        }
        // Reset to VISIBLE because a recycled holder may have been hidden by an earlier bind,
        // either here or for an invalid item in bindViewHolder.
        viewHolder.itemView.setVisibility(View.VISIBLE);
        if (getItemViewType(position) == 0) {
            ((ViewMoreViewHolder) viewHolder).tintImages();
        } else {
            // The modulo leaves in-range positions unchanged: with 5 items, position 3 gives 3 % 5
            // = 3.
            Content content = contents.get(position % contents.size());
            //set data
            ((MostPopularViewHolder) viewHolder).bindViewHolder(content);
        }
    }

    @Override
    public int getItemCount() {
        // Zero for a null or empty list, so RecyclerView asks for no rows.
        return contents == null ? 0 : contents.size();
    }

    /**
     * Tile holder that looks up its views once at creation and refills them on every bind, so each
     * branch in bindViewHolder sets or resets every view to avoid showing a previous item's state.
     */
    public static class MostPopularViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView, newLabel;
        TextView timeView;
        private ImageView channelView, boxSetIcon, downloadIcon;
        protected ImageView posterView;
        protected ContentListAdapter.ContentClickListener clickListener;
        private int     railType;

        /**
         * The box-set and download views may be absent from the inflated layout, in which case
         * findViewById returns null; this is why bindViewHolder null-checks them.
         */
        MostPopularViewHolder(View view, ContentListAdapter.ContentClickListener contentClickListener, int _railType) {
            super(view);

            clickListener = contentClickListener;
            this.railType = _railType;
            titleView = itemView.findViewById(R.id.textViewTitle);
            timeView = itemView.findViewById(R.id.textViewTime);
            posterView = itemView.findViewById(R.id.imageViewPoster);
            channelView = itemView.findViewById(R.id.imageViewChannel);
            newLabel = itemView.findViewById(R.id.textViewNewLabel);
            boxSetIcon = itemView.findViewById(R.id.imageViewBoxSet);
            downloadIcon = itemView.findViewById(R.id.imageViewDownload);

        }

        public void bindViewHolder(Content content) {

            Context context = itemView.getContext();

            // Items failing isValid() collapse to GONE so they take no space in the rail.
            if (content.isValid()) {
                itemView.setVisibility(View.VISIBLE);
                //set data
                if (content.isNew()) {
                    newLabel.setVisibility(View.VISIBLE);
                    newLabel.setTypeface(UICommons.getInstance().getSkyFonts(context));
                    newLabel.setBackgroundColor(TintedImageView.getCurrentTintColor());
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so tiles with and
                    // without it keep the same layout.
                    newLabel.setVisibility(View.INVISIBLE);
                }
                // The same placeholder is shown while loading and on failure, and fit() scales the
                // image to the poster view's size.
                Picasso.get()
                        .load(VODUtils.getImageURL(content.getPortraitImageURL(), "CatchupProductTileTab"))
                        .placeholder(R.drawable.portrait_placeholder)
                        .error(R.drawable.portrait_placeholder)
                        .fit()
                        .into(posterView);
                // The logo URL is found from the item's channel number through VODChannelManager,
                // then passed to VODUtils with its own size key.
                Picasso.get()
                        .load(VODUtils.getChannelLogoURL(VODChannelManager.getInstance().getChannelLogoURLForChannelNumber(content.getChannelNumber()), "Feed1ChannelTab"))
                        .placeholder(R.drawable.logo_placeholder)
                        .error(R.drawable.logo_placeholder)
                        .fit()
                        .into(channelView);
                if (boxSetIcon != null) {
                    // The box-set badge shows only for more than one sub-item; a null list, or one
                    // with 0 or 1 entries, hides it.
                    if (content.getSubContent() != null && content.getSubContent().size() > 1) {
                        boxSetIcon.setVisibility(View.VISIBLE);
                    } else {
                        boxSetIcon.setVisibility(View.GONE);
                    }
                }
                if (downloadIcon != null) {
                    downloadIcon.setVisibility(content.isDownloadable() ? View.VISIBLE : View.GONE);
                }
                // The series title wins over the item title, and the empty-string fallback clears
                // any text left from a recycled tile.
                if (content.getSeriesTitle() != null && content.getSeriesTitle().length() > 0) {
                    titleView.setText(content.getSeriesTitle());
                } else if (content.getTitle() != null && content.getTitle().length() > 0) {
                    titleView.setText(content.getTitle());
                } else {
                    titleView.setText("");
                }
                String subTitle;
                // The type check ignores case, so "Season" and "SEASON" take the season-text
                // branch as well.
                if (content.getType() != null && content.getType().equalsIgnoreCase("season")) {
                    // Seasons show a season text instead of the genre
                    subTitle = VODUtils.createSubStringCatchUpGridItem(content.getSeasonNumber(), null);
                } else {
                    subTitle = content.getGenre();
                }
                if (!TextUtils.isEmpty(subTitle)) {
                    timeView.setText(subTitle);
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the subtitle line's height when there is no text to show.
                    timeView.setVisibility(View.INVISIBLE);
                }
                // Add click listener
                InstrumentationCallbacks.setOnClickListenerCalled(itemView, view -> onItemClick(content, view));

            } else {
                //set visibility gone
                itemView.setVisibility(View.GONE);
            }
        }

        private void onItemClick(Content item, View view) {

            // A null listener makes the tap do nothing; the rail type reported is the one fixed
            // when the holder was created, not a value taken from the item.
            if (clickListener != null) {
                clickListener.onContentClick(item, railType);
            }
        }
    }

    /**
     * Holder for the view-more tile; its click target is fixed at creation from the rail type.
     */
    static class ViewMoreViewHolder extends RecyclerView.ViewHolder {

        private ImageView topTriangleView, bottomTriangleView;

        public ViewMoreViewHolder(@NonNull View itemView, int railType) {
            super(itemView);
            topTriangleView = itemView.findViewById(R.id.imageViewTopTriangle);
            bottomTriangleView = itemView.findViewById(R.id.imageViewBottomTriangle);
            int subRailIndex = 0;
            // Maps rail types 5, 6 and 7 to catch-up indexes 1, 2 and 3; any other rail type, such
            // as 2, 3 or 4, opens index 0.
            switch (railType) {
                case 5:
                    subRailIndex = 1;
                    break;
                case 6:
                    subRailIndex = 2;
                    break;
                case 7:
                    subRailIndex = 3;
                    break;
            }
            // Copied into a new local because the lambda can only capture an effectively final
            // variable, and subRailIndex is reassigned in the switch.
            int finalIndex = subRailIndex;
            InstrumentationCallbacks.setOnClickListenerCalled(itemView, view -> openCatchUp(finalIndex, view));
        }

        private static void openCatchUp(int p, View view) {
            // The cast needs the view's context to be an AppCompatActivity; any other kind of
            // context throws ClassCastException.
            CatchUpActivity.start((AppCompatActivity) view.getContext(), p);
        }

        /**
         * Runs on each bind of a view-more tile, passing both triangle drawables to
         * Utils.colorDrawablewithTintColor every time.
         */
        public void tintImages() {
            Context context  = itemView.getContext();
            Utils.colorDrawablewithTintColor(context, topTriangleView.getDrawable());
            Utils.colorDrawablewithTintColor(context, bottomTriangleView.getDrawable());
        }
    }
}
