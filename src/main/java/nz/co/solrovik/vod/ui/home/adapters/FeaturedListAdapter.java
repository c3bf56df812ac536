/*
 * Binds FeaturedContent items into large carousel tiles for a featured rail. Each bind loads the
 * landscape image and channel logo, sets title and subtitle, and attaches the same tap handling to
 * both the carousel area and the title area. A tap looks up the full Content through ContentDao by
 * the featured item's id and passes both objects to the callbacks, which are held weakly. setData
 * stores the list without notifying, so it must come before the adapter is attached or be followed
 * by a notify call.
 */
package nz.co.solrovik.vod.ui.home.adapters;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.FeaturedContent;
import nz.co.solrovik.vod.ui.managers.VODChannelManager;

public class FeaturedListAdapter extends RecyclerView.Adapter<FeaturedListAdapter.FeaturedViewHolder> {

    private List<FeaturedContent> items = Collections.emptyList();
    /**
     * One DAO per adapter, used only at tap time to look up the Content behind a featured item.
     */
    private ContentDao contentDao = new ContentDao();
    /**
     * Weak, so the adapter does not keep the callback object alive; each tap reads it again and
     * does nothing once it has been cleared.
     */
    private WeakReference<FeatureListAdapterCallbacks> callbacksRef;

    public interface FeatureListAdapterCallbacks {
        void onFeaturedItemClicked(Content content, FeaturedContent featuredContent);
    }

    FeaturedListAdapter(@NonNull FeatureListAdapterCallbacks callbacks) {

        this.callbacksRef = new WeakReference<>(callbacks);

    }

    public void setData(List<FeaturedContent> featuredContents) {
        this.items = featuredContents;
    }

    static class FeaturedViewHolder extends RecyclerView.ViewHolder {

        ImageView posterView, channelLogoView;
        TextView titleView, subtitleView;
        View titleLayout, carouselLayout;

        /**
         * The view fields are assigned in onCreateViewHolder right after construction, not in this
         * constructor.
         */
        FeaturedViewHolder(View itemView) {
            super(itemView);

        }
    }

    @NonNull
    @Override
    public FeaturedListAdapter.FeaturedViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // The int argument, which RecyclerView passes as the view type, is not used, since
        // getItemViewType returns 1 for every position.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.featured_item, viewGroup, false);
        FeaturedListAdapter.FeaturedViewHolder holder = new FeaturedListAdapter.FeaturedViewHolder(view);
        holder.titleView = view.findViewById(R.id.textViewTitle);
        holder.subtitleView = view.findViewById(R.id.textViewSubTitle);
        holder.posterView = view.findViewById(R.id.imageViewPoster);
        holder.channelLogoView = view.findViewById(R.id.imageViewChannel);
        holder.carouselLayout = view.findViewById(R.id.carosalLayout);
        holder.titleLayout = view.findViewById(R.id.titleLayout);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FeaturedListAdapter.FeaturedViewHolder viewHolder, int position) {
        // For in-range positions the modulo changes nothing: with 4 items, position 2 gives 2. The
        // list must not be null.
        final FeaturedContent item = items.get(position % items.size());
        if (item.isValid()) {
            Picasso.get()
                    .load(VODUtils.getImageURL(item.getLandScapeImageURL(), "FeatureImageTab"))
                    .placeholder(R.drawable.carosal_placeholder)
                    .error(R.drawable.carosal_placeholder)
                    .fit()
                    .into(viewHolder.posterView);
            Picasso.get()
                    .load(VODUtils.getChannelLogoURL(VODChannelManager.getInstance().getChannelLogoURLForChannelNumber(item.getChannelNumber()), "Feed1ChannelTab"))
                    .placeholder(R.drawable.logo_placeholder)
                    .error(R.drawable.logo_placeholder)
                    .fit()
                    .into(viewHolder.channelLogoView);
            // Reset to VISIBLE first because a recycled holder may still have the logo hidden from
            // an earlier static item.
            viewHolder.channelLogoView.setVisibility(View.VISIBLE);
            // The product and non-product branches set title and subtitle the same way; the only
            // difference is that non-product items of type static hide the logo, with INVISIBLE so
            // its space is kept.
            if (item.getType() != null && item.getType().equalsIgnoreCase("product")) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    viewHolder.titleView.setText(item.getTitle());
                } else {
                    viewHolder.titleView.setText("");
                }
                viewHolder.subtitleView.setText(item.getSubTitle());
            } else {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    viewHolder.titleView.setText(item.getTitle());
                } else {
                    viewHolder.titleView.setText("");
                }
                viewHolder.subtitleView.setText(item.getSubTitle());
                if (item.getType() != null && item.getType().equalsIgnoreCase("static"))
                    viewHolder.channelLogoView.setVisibility(View.INVISIBLE);
            }

            // Both areas reach the same callback through onCarouselClick and onTitleClick.
            InstrumentationCallbacks.setOnClickListenerCalled(viewHolder.carouselLayout, view -> onCarouselClick(item, view));
            InstrumentationCallbacks.setOnClickListenerCalled(viewHolder.titleLayout, view -> onTitleClick(item, view));
        } else {
            // Invalid items are logged, and the holder is cleared of the previous item's content.
            Log.d("EXCEPTIONCRASH", "FEATURED ********************************");
            // Cancels any pending load into the poster so a late image from the previous item
            // cannot replace the placeholder.
            Picasso.get().cancelRequest(viewHolder.posterView);
            viewHolder.posterView.setImageResource(R.drawable.carosal_placeholder);
            viewHolder.titleView.setText("");
            viewHolder.subtitleView.setText("");
            // Listeners are removed so tapping an invalid tile does nothing.
            viewHolder.carouselLayout.setOnClickListener(null);
            viewHolder.titleLayout.setOnClickListener(null);
        }
    }

    private void onCarouselClick(FeaturedContent featuredContent, View view) {
        if (callbacksRef.get() != null) {
            // The lookup happens at tap time, so the Content passed on is what the DAO returns for
            // this id then, not when the tile was bound.
            Content selectedContent = contentDao.viewById(featuredContent.getId());
            callbacksRef.get().onFeaturedItemClicked(selectedContent, featuredContent);
        }
    }

    private void onTitleClick(FeaturedContent featuredContent, View view) {
        if (callbacksRef.get() != null) {
            Content selectedContent = contentDao.viewById(featuredContent.getId());
            callbacksRef.get().onFeaturedItemClicked(selectedContent, featuredContent);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list size directly, so setData must be given a non-null list.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

}
