/*
 * Binds catch-up Content items to poster tiles in a grid. setData swaps in the list, which the
 * container fragment supplies as live Realm results, and redraws every tile. onBindViewHolder
 * fills each tile with a new or last-chance badge, a poster and channel logo loaded through
 * Picasso, box set and download icons, a title and a caption. A tap reads the tile's position at
 * click time and opens program details for that item's id.
 */
package nz.co.solrovik.vod.ui.catchup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.squareup.picasso.Picasso;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.skyepg.utilities.UICommons;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.ui.managers.VODChannelManager;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;

public class CatchUpRecyclerAdapter extends RecyclerView.Adapter<CatchUpRecyclerAdapter.GridItemViewHolder>  {
    /**
     * Starts empty so counts work before setData; setData may set it to null, which getItemCount
     * treats as empty.
     */
    private List<Content> items = new ArrayList<>();

    public CatchUpRecyclerAdapter(){
    }

    /**
     * The list is kept by reference, so a live list keeps reflecting its source, and each call
     * redraws all tiles.
     */
    public void setData(List<Content> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mainView = inflater.inflate(R.layout.catchup_grid_item, parent, false);
        GridItemViewHolder mainViewHolder = new GridItemViewHolder(mainView);

        // The listener is attached once per holder rather than per bind, so it reads the holder's
        // position when clicked instead of capturing one.
        InstrumentationCallbacks.setOnClickListenerCalled(mainView ,(v) ->openProgramDetails(mainViewHolder, v));
        return mainViewHolder;
    }

    private void openProgramDetails(GridItemViewHolder holder, View view) {
        Log.d("Adapter", holder.getAdapterPosition() + "");
        // NO_POSITION means the holder is not tied to an adapter item, for example after a data
        // change not yet laid out, so the click is ignored.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        ProgramDetailsActivity.push(view.getContext(), items.get(holder.getAdapterPosition()).getId());
    }

    @Override
    public void onBindViewHolder(GridItemViewHolder holder, int position) {
        final Content content = items.get(position % items.size());
        Context context = holder.itemView.getContext();

        try {
            // New takes precedence over last chance. Each branch sets visibility because a
            // recycled holder may still show the previous item's badge. An exception in this block
            // is caught and skipped, leaving the badge as it was.
            if (content.isNew()) {
                holder.newLabelView.setVisibility(View.VISIBLE);
                holder.newLabelView.setTypeface(UICommons.getInstance().getSkyFonts(context));
                // This restores the layout's badge text saved in the holder, because a last-chance
                // item bound to this holder earlier may have overwritten it.
                holder.newLabelView.setText(holder.newLabelText);
                holder.newLabelView.setBackgroundColor(TintedImageView.getCurrentTintColor());
            } else {
                if (VODUtils.isLastDayToExpire(content)) {
                    holder.newLabelView.setVisibility(View.VISIBLE);
                    holder.newLabelView.setTypeface(UICommons.getInstance().getSkyFonts(context));
                    holder.newLabelView.setText("LAST CHANCE");
                    holder.newLabelView.setBackgroundColor(TintedImageView.getCurrentTintColor());
                } else {
                    holder.newLabelView.setVisibility(View.INVISIBLE);
                }
            }
        }
        catch (Exception e){ }

        // Get image URL
        String imageURL = content.getPortraitImageURL();
        // Picasso shows the placeholder while loading and on failure, and fit() sizes the image to
        // the view's bounds.
        Picasso.get()
                .load(VODUtils.getImageURL(imageURL, "CatchupProductTileTab"))
                .placeholder(R.drawable.portrait_placeholder)
                .error(R.drawable.portrait_placeholder)
                .fit()
                .into(holder.posterView);

        // Get channel logo URL
        String channelLogoURL = null;
        if (!TextUtils.isEmpty(content.getChannelNumber())){
            channelLogoURL = VODChannelManager.getInstance().getChannelLogoURLForChannelNumber(content.getChannelNumber());
            channelLogoURL = VODUtils.getChannelLogoURL(channelLogoURL, "Feed1ChannelTab");
        }
        // Picasso rejects an empty path with IllegalArgumentException but shows the placeholder
        // for a null one, so every missing-logo case becomes null.
        if (TextUtils.isEmpty(channelLogoURL)) {
            channelLogoURL = null;
        }

        Picasso.get()
                .load(channelLogoURL)
                .placeholder(R.drawable.logo_placeholder)
                .error(R.drawable.logo_placeholder)
                .fit()
                .into(holder.channelLogoView);

        // Box set icon
        final RealmList<SubContent> subContentList = content.getSubContent();
        // The box set icon shows only for more than one sub-content; a single sub-content hides
        // it.
        if (subContentList != null && content.getSubContent().size() > 1) {
            holder.boxSetIconView.setVisibility(View.VISIBLE);
        }else{
            holder.boxSetIconView.setVisibility(View.GONE);
        }

        // Series Title
        if (content.getSeriesTitle() != null && content.getSeriesTitle().length() > 0) {
            holder.titleView.setText(content.getSeriesTitle());
        } else if (content.getTitle() != null && content.getTitle().length() > 0) {
            holder.titleView.setText(content.getTitle());
        } else {
            holder.titleView.setText("");
        }

        holder.downloadIconView.setVisibility(content.isDownloadable() ? View.VISIBLE : View.GONE);


        // Caption text
        String genreText;
        // Seasons get a caption built from the season number instead of the genre.
        if (content.getType() != null && content.getType().equalsIgnoreCase("season")) {
            genreText = VODUtils.createSubStringCatchUpGridItem(content.getSeasonNumber(), null);
        } else {
            genreText = content.getGenre();
        }
        if (!TextUtils.isEmpty(genreText)) {
            holder.subTitleView.setText(genreText);
            holder.subTitleView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the caption's space in the layout.
            holder.subTitleView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the tile's views once at creation, so binding does no view searches.
     */
    static class GridItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subTitleView;
        private ImageView posterView;
        private ImageView channelLogoView;
        private TextView newLabelView;
        private CharSequence newLabelText;
        private ImageView boxSetIconView;
        private ImageView downloadIconView;

        GridItemViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.textViewTitle);
            subTitleView = itemView.findViewById(R.id.textViewSubTitle);
            posterView = itemView.findViewById(R.id.imageViewPoster);
            channelLogoView = itemView.findViewById(R.id.imageViewChannel);
            newLabelView = itemView.findViewById(R.id.textViewNewLabel);
            // This is read before any bind changes the text, so it keeps the layout's badge text
            // for restoring on new items.
            newLabelText = newLabelView.getText();
            boxSetIconView = itemView.findViewById(R.id.imageViewBoxSet);
            downloadIconView = itemView.findViewById(R.id.imageViewDownload);
        }
    }
}
