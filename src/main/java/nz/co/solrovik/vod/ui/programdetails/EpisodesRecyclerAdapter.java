/*
 * Shows a program's episodes as rows with an expiry badge, episode number, title, play button and
 * download control. Each row comes from a ListItem pairing the episode's content with an optional
 * download event, and setData swaps the whole list. Taps go to the one ItemClickListener given at
 * construction. Holder buttons send the SubContent stored on the holder at bind time, while the
 * download-state view reports through one shared callback that maps its actions to the same
 * listener.
 */
package nz.co.solrovik.vod.ui.programdetails;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.ui.downloads.DownloadStateView;
import nz.co.solrovik.vod.ui.downloads.models.DownloadableEvent;

import org.jetbrains.annotations.NotNull;

public class EpisodesRecyclerAdapter extends RecyclerView.Adapter<EpisodesRecyclerAdapter.EpisodesViewHolder> {

    /**
     * Replaced wholesale by setData.
     */
    private List<ListItem> items;

    private final ItemClickListener clickListener;

    /**
     * Loaded once here and applied to every expiry badge.
     */
    private final Typeface font;

    /**
     * A null downloadEvent means no download is tracked, so binding shows the plain download
     * button rule instead of the state view.
     */
    public static class ListItem {
        private final SubContent content;
        private final DownloadableEvent downloadEvent;

        public ListItem(SubContent content, DownloadableEvent downloadEvent) {
            this.content = content;
            this.downloadEvent = downloadEvent;
        }
    }

    EpisodesRecyclerAdapter(List<ListItem> items,
                            @NonNull ItemClickListener clickListener,
                            @NonNull Context context) {
        this.items = items;
        this.clickListener = clickListener;
        font = SkyHelper.getEuclidAllCapsFont(context);
    }

    /**
     * Triggers a full refresh, rebinding every visible row.
     */
    public void setData(List<ListItem> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EpisodesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.episode_list_item, parent, false);


        return new EpisodesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesViewHolder holder, final int position) {

        // Position is always below the item count, so the remainder leaves it unchanged.
        final ListItem listItem = items.get(position % items.size());
        SubContent content = listItem.content;
        // Stored because the holder's click listeners, set once at creation, must report whichever
        // episode this recycled holder currently shows.
        holder.subContent = content;

        int expiryDays = VODUtils.getNumberOfDaysToExpire(content);
        Resources resources = holder.itemView.getResources();
        // Any count below 7, including negatives, shows the badge. Exactly 0 shows the last-chance
        // text; any other count uses the plural string with the count as both quantity and
        // argument, e.g. 3 gives the days-left text for 3. INVISIBLE keeps the badge's space in
        // the layout.
        if (expiryDays < 7) {
            holder.lastChanceText.setVisibility(View.VISIBLE);
            holder.lastChanceText.setTypeface(font);
            holder.lastChanceText.setBackgroundColor(TintedImageView.getCurrentTintColor());
            if (expiryDays == 0) {
                holder.lastChanceText.setText(R.string.progdetails_episode_last_chance);
            } else {
                holder.lastChanceText.setText(resources.getQuantityString(R.plurals.progdetails_episode_days_left, expiryDays, expiryDays));
            }
        } else {
            holder.lastChanceText.setVisibility(View.INVISIBLE);
        }
        // The episode number text is filled only for numbers above zero, otherwise cleared.
        if (content.getEpisodeNumber() > 0) {
            holder.episodeNumberText.setText(resources.getString(R.string.progdetails_episode_item, content.getEpisodeNumber()));
        } else {
            holder.episodeNumberText.setText("");
        }

        holder.episodeTitleText.setText(content.getEpisodeTitle());

        // The plain button needs all three: the downloadable flag, a manifest URL and an expiry
        // date.
        boolean hasDownloadButton = content.isDownloadable() &&
                content.getManifestUrl() != null && content.getExpiryDate() != null;

        // A tracked download takes precedence over the button, and the state view is bound with
        // the shared callback.
        if (listItem.downloadEvent != null) {
            // Use download-state-view
            holder.downloadButton.setVisibility(View.GONE);
            holder.downloadState.setVisibility(View.VISIBLE);
            holder.downloadState.bindState(listItem.downloadEvent, contentCallback);
        } else {
            holder.downloadState.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(hasDownloadButton ? View.VISIBLE : View.GONE);
        }
        // The container is hidden only when neither the button rule nor a download event applies.
        holder.downloadIconContainer.setVisibility(hasDownloadButton || listItem.downloadEvent != null ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives every tap from the rows; taps on the episode number and on the title both arrive as
     * onClickEpisodeTitle.
     */
    public interface ItemClickListener {
        void onClickDownload(SubContent subContent);
        void onClickDownloadError(String contentId);
        void onClickDownloaded();
        void onClickPause();
        void onClickResume();
        void onClickEpisodePlay(SubContent subContent);
        void onClickEpisodeTitle(SubContent subContent);
    }

    /**
     * One instance serves all rows. The string given to playContent is ignored, and the string
     * from errorCallback is passed on as the content ID.
     */
    private final DownloadStateView.ContentCallback contentCallback = new DownloadStateView.ContentCallback() {
        @Override
        public void playContent(@NotNull String s) {
            clickListener.onClickDownloaded();
        }

        @Override
        public void pauseDownload() {
            clickListener.onClickPause();
        }

        @Override
        public void resumeDownload() {
            clickListener.onClickResume();
        }

        @Override
        public void errorCallback(@NotNull String s) {
            clickListener.onClickDownloadError(s);
        }
    };

    public class EpisodesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView lastChanceText;
        private TintedImageView playButton;
        private TintedImageView downloadButton;
        private DownloadStateView downloadState;
        private View downloadIconContainer;
        private TextView episodeTitleText;
        private TextView episodeNumberText;
        private SubContent subContent;

        /**
         * Listeners are wired once per holder and read subContent at click time, so they follow
         * each rebinding.
         */
        EpisodesViewHolder(View itemView) {
            super(itemView);
            lastChanceText = itemView.findViewById(R.id.last_chance_text);
            downloadIconContainer = itemView.findViewById(R.id.download_icon_container);
            downloadButton = itemView.findViewById(R.id.download_button);
            InstrumentationCallbacks.setOnClickListenerCalled(downloadButton, this::onDownloadClick);
            downloadButton.allowPressAndSelect = false;

            downloadState = itemView.findViewById(R.id.download_state_view);

            playButton = itemView.findViewById(R.id.online_play_button);
            playButton.allowPressAndSelect = false;
            InstrumentationCallbacks.setOnClickListenerCalled(playButton, this::onPlayClick);

            episodeNumberText = itemView.findViewById(R.id.episode_number_text);
            // The holder itself listens on both the number and the title, and both end in onClick.
            InstrumentationCallbacks.setOnClickListenerCalled(episodeNumberText, this);
            episodeTitleText = itemView.findViewById(R.id.episode_title_text);
            InstrumentationCallbacks.setOnClickListenerCalled(episodeTitleText, this);


        }

        private void onDownloadClick(View v) {
            clickListener.onClickDownload(subContent);
        }

        private void onPlayClick(View v) {
            clickListener.onClickEpisodePlay(subContent);
        }

        @Override
        public void onClick(View view) {
            clickListener.onClickEpisodeTitle(subContent);
        }
    }

}
