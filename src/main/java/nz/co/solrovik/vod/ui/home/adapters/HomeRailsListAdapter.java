/*
 * Builds the home screen as a vertical list of rails, each row a title plus a nested horizontal
 * RecyclerView whose adapter is chosen by the rail's type. Most types get a new child adapter on
 * each bind, but the watchlist (type 2) and continue-watching (type 8) rails share two adapters
 * made in the constructor. updateWatchList and updateContinueWatching fill those adapters, then
 * rebind the matching row through refreshRailByType. Content taps return through onContentClick,
 * bookmark taps open program details directly, and featured taps go to the host's callbacks.
 */
package nz.co.solrovik.vod.ui.home.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.ui.home.BookmarkItem;
import nz.co.solrovik.vod.ui.home.Rail;
import nz.co.solrovik.vod.ui.programdetails.ProgramDetailsActivity;

import org.jetbrains.annotations.NotNull;

public class HomeRailsListAdapter extends RecyclerView.Adapter<HomeRailsListAdapter.ViewHolder>  implements ContentListAdapter.ContentClickListener {

    private List<Rail> rails;
    /**
     * Used for the font asset, the tablet check and to start ProgramDetailsActivity from taps.
     */
    private Context context;
    private ContentListAdapter watchListAdapter;
    private ContinueWatchingListAdapter continueWatchingAdapter;

    /**
     * Weak reference to the host; its current value, possibly null, is handed to each
     * FeaturedListAdapter created during binding.
     */
    private WeakReference<HomeRailsListAdapterCallbacks> callbacksRef;

    public HomeRailsListAdapter(Context context, HomeRailsListAdapterCallbacks callbacks) {
        this.context = context;
        callbacksRef = new WeakReference<>(callbacks);
        // Rail type 2 is passed so taps from this shared watchlist adapter report type 2, which
        // onContentClick gives no tracking label.
        watchListAdapter = new ContentListAdapter(this, 2);
        continueWatchingAdapter = new ContinueWatchingListAdapter(new ContinueWatchingListAdapter.BookmarkClickListener() {
            @Override
            public void onImageClicked(@NotNull BookmarkItem item) {
                // An image tap opens details with isPlayerOpen true, and a tile tap below passes
                // false.
                openProgramDetails(item, context, true);
            }

            @Override
            public void onTileClicked(@NotNull BookmarkItem item) {
                openProgramDetails(item, context, false);
            }
        });
    }

    private void openProgramDetails(@NotNull BookmarkItem item, Context context, boolean isPlayerOpen) {
        Content content = item.getContent();
        SubContent subContent = item.getSubContent();
        // An empty id is sent when the bookmark has no sub content.
        String subContentId = (subContent != null) ? subContent.getId() : "";
        ProgramDetailsActivity.push(context, content.getId(), subContentId, isPlayerOpen);
    }

    @Override
    public HomeRailsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_home_list_item, parent,false);
        HomeRailsListAdapter.ViewHolder holder = new HomeRailsListAdapter.ViewHolder(view);
        holder.titleView = view.findViewById(R.id.vod_rail_title);
        // If the font asset cannot be loaded the exception is swallowed and the title keeps the
        // layout's default typeface.
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/EuclidSKY-Bold.ttf");
            holder.titleView.setTypeface(tf);

        } catch (Exception e) {
        }
        holder.railRecycler = view.findViewById(R.id.featured_recycler_view);
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeRailsListAdapter.ViewHolder holder, int position) {

        Log.v("Binding","Binding position: " + position);
        Rail rail = rails.get(position);
        // A new horizontal layout manager is set on every bind, replacing the one the recycled row
        // had.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(holder.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        holder.railRecycler.setLayoutManager(linearLayoutManager);
        // With no rail data or no title the text is not set here, so an earlier value can stay
        // unless a later branch sets it.
        if (rail.getRailData() != null && rail.getRailData().getTitle() != null) {
            holder.titleView.setText(rail.getRailData().getTitle().toUpperCase());
        }
        // Shown by default so a row hidden for an earlier rail becomes visible again; the type
        // branches below may hide it.
        holder.titleView.setVisibility(View.VISIBLE);
        holder.railRecycler.setVisibility(View.VISIBLE);

        // Binding runs two if-else chains in turn, and where both handle a type the second chain's
        // choice wins. Type 6 ends with a ContentListAdapter over getRailContent, replacing the
        // FeaturedListAdapter set first. Type 2 ends with the shared watchlist adapter. Type 1
        // gets a LiveTVListAdapter in both chains. Types 0 and 4 are handled only in the first
        // chain, types 3, 5, 7 and 8 only in the second, and other types get no adapter here.
        if (rail.getRailType() == 0) { //Featured content rail
            if (rail.getFeaturedRailContent() != null && !rail.getFeaturedRailContent().isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                // A new adapter is made on each bind, receiving the host from the weak reference,
                // which is null if the host is gone.
                FeaturedListAdapter recyclerAdapter = new FeaturedListAdapter(callbacksRef.get());
                recyclerAdapter.setData(rail.getFeaturedRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        } else if (rail.getRailType() == 1) { //Live tv rail
            LiveTVListAdapter recyclerAdapter = new LiveTVListAdapter(holder.itemView.getContext());
            holder.railRecycler.setAdapter(recyclerAdapter);
        } else if(rail.getRailType() == 2){
            // Tablets and phones each use their own configured threshold.
            int thresholdLimit = (Utils.isTablet(context)) ? SkyConfigManager.watchlistHomeThresholdTablet : SkyConfigManager.watchlistHomeThresholdPhone;
            if(rail.getRailContent() != null && rail.getRailContent().size() >= thresholdLimit) {
                // Show the watchlist rail only when it has at least the configured number of items.
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                ContentListAdapter recyclerAdapter = new ContentListAdapter(this, rail.getRailType());
                recyclerAdapter.setData(rail.getRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
                holder.titleView.setText(holder.titleView.getResources().getString(R.string.nav_watchlist_text));
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        } else if(rail.getRailType() == 4) {
            // Shown for any item count except exactly one, including an empty list; only a null
            // list or a single item hides the rail.
            if(rail.getRailContent() != null && rail.getRailContent().size() != 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                ContentListAdapter recyclerAdapter = new ContentListAdapter(this, rail.getRailType());
                recyclerAdapter.setData(rail.getRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        } else if (rail.getRailType() == 6) {
            if (rail.getRailContent() != null && rail.getRailContent().size() != 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                FeaturedListAdapter recyclerAdapter = new FeaturedListAdapter(callbacksRef.get());
                recyclerAdapter.setData(rail.getFeaturedRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        }
        if (rail.getRailType() == 1) { //Live tv rail
            LiveTVListAdapter recyclerAdapter = new LiveTVListAdapter(holder.itemView.getContext());
            holder.railRecycler.setAdapter(recyclerAdapter);
        }

        if (rail.getRailType() == 6) {
            if (rail.getRailContent() != null && rail.getRailContent().size() != 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                ContentListAdapter recyclerAdapter = new ContentListAdapter(this, rail.getRailType());
                recyclerAdapter.setData(rail.getRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        } else if (rail.getRailType() == 3) {
            // Unlike types 4 to 7, this rail hides only when its content is null or empty.
            if (rail.getRailContent() != null && rail.getRailContent().size() != 0) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                ContentListAdapter recyclerAdapter = new ContentListAdapter(this, rail.getRailType());
                recyclerAdapter.setData(rail.getRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        } else if (rail.getRailType() == 7) {
            if (rail.getRailContent() != null && rail.getRailContent().size() != 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                ContentListAdapter recyclerAdapter = new ContentListAdapter(this, rail.getRailType());
                recyclerAdapter.setData(rail.getRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        } else if (rail.getRailType() == 5) {
            if (rail.getRailContent() != null && rail.getRailContent().size() != 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                ContentListAdapter recyclerAdapter = new ContentListAdapter(this, rail.getRailType());
                recyclerAdapter.setData(rail.getRailContent());
                holder.railRecycler.setAdapter(recyclerAdapter);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
        } else if (rail.getRailType() == 2) {
            // The shared adapter replaces the one set in the first chain, so visibility here
            // follows the shared adapter's count and not rail.getRailContent(): with a threshold
            // of 3 and 2 watchlist items, the row is hidden.
            holder.railRecycler.setAdapter(watchListAdapter);

            int thresholdLimit = (Utils.isTablet(context)) ? SkyConfigManager.watchlistHomeThresholdTablet : SkyConfigManager.watchlistHomeThresholdPhone;
            if(watchListAdapter.getItemCount() < thresholdLimit) {
                // Hide the watchlist rail while it has fewer than the configured number of items.
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
                holder.titleView.setText(holder.titleView.getResources().getString(R.string.nav_watchlist_text));
            }
        } else if (rail.getRailType() == 8) {
            // The title and the shared adapter are set even when the row is hidden, so a later
            // updateContinueWatching only needs to rebind the row to show it.
            if (continueWatchingAdapter.bookmarkItems != null && !continueWatchingAdapter.bookmarkItems.isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.railRecycler.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.GONE);
                holder.railRecycler.setVisibility(View.GONE);
            }
            holder.titleView.setText(holder.titleView.getResources().getString(R.string.nav_continue_watching_text));
            holder.railRecycler.setAdapter(continueWatchingAdapter);
        }
    }

    /**
     * Extends the featured callbacks so the host passed to the constructor can also be given to
     * each FeaturedListAdapter.
     */
    public interface HomeRailsListAdapterCallbacks extends FeaturedListAdapter.FeatureListAdapterCallbacks {
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        private TextView titleView;
        private RecyclerView railRecycler;

        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void updateWatchList(List<Content> data) {
        // The shared adapter is refreshed in place, then the type-2 row rebinds, which sets the
        // adapter again and rechecks the threshold.
        watchListAdapter.setData(data);
        watchListAdapter.notifyDataSetChanged();
        // Rebind the watchlist rail so it can hide if it no longer reaches the limit.
        refreshRailByType(2);
    }

    /**
     * Finds the first rail with the given type and notifies only that row: for rails of types [0,
     * 2, 8], type 8 gives index 2. If nothing matches, or the list is null, nothing is notified.
     */
    private void refreshRailByType(int rail) {
        if (rails != null) {
            int indexofItem = -1;
            for (int i = 0; i < rails.size(); i++) {
                if (rail == rails.get(i).getRailType()) {
                    indexofItem = i;
                    break;
                }
            }
            if (indexofItem > -1) {
                notifyItemChanged(indexofItem);
            }
        }
    }

    public void updateContinueWatching(List<BookmarkItem> data) {
        // Assigned straight into the adapter's field, then the type-8 row rebinds so it shows or
        // hides according to the new list.
        continueWatchingAdapter.bookmarkItems = data;
        continueWatchingAdapter.notifyDataSetChanged();
        // Rebind the continue watching rail so it can hide when empty.
        refreshRailByType(8);
    }

    @Override
    public int getItemCount() {
        return rails == null ? 0 : rails.size();
    }

    @Override
    public void onContentClick(Content content, int railType) {
        String trackingLabel = "";
        // Only rail types 4 to 7 have a tracking label; taps from other rails, such as the
        // watchlist, open details without an event.
        switch (railType) {
            case 4:
                trackingLabel = "MostPopularTVItem";
                break;
            case 5:
                trackingLabel = "MostPopularMoviesItem";
                break;
            case 6:
                trackingLabel = "MostPopularSportItem";
                break;
            case 7:
                trackingLabel = "MostPopularBoxSetItem";
                break;
        }
        if(!TextUtils.isEmpty(trackingLabel)) {
            SkyEPGApplication.getApplication().trackEvent(trackingLabel, "Tap", "VOD Tracking");
        }
        // Opens details by content id only, without the sub-content id or player flag used for
        // bookmark taps.
        ProgramDetailsActivity.push(context, content.getId());
    }

    public void setData(List<Rail> rails) {
        // Stored without a notify call; callers must notify or attach the adapter afterwards for
        // rows to appear.
        this.rails = rails;
    }
}
