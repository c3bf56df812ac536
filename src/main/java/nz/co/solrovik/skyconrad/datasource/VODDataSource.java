package nz.co.solrovik.skyconrad.datasource;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.data.dao.ContentDao;
import nz.co.solrovik.vod.data.model.Content;
import nz.co.solrovik.vod.data.model.SubContent;
import nz.co.solrovik.vod.playervod.Media;
import nz.co.solrovik.vod.playervod.PlayerView;
import nz.co.solrovik.vod.ui.player.EndSlateModel;

/**
 * The VOD twin of LiveStreamingDataSource: the same MPX token, concurrency lock, lock updates and
 * unlock, for the stream of one title. It also finds the episode that follows, for the player's
 * end slate and autoplay.
 */
public class VODDataSource extends LiveStreamingDataSource {

  private final Media media;
  private final Content content;
  private final SubContent nextSubContent;

  /**
   * An episode's media names its season (seasonId); a single title has none, and so no next
   * episode.
   */
  public VODDataSource(Context context, Media media, @NonNull PlayerView playerView, Lifecycle lifecycle) {
    super(context, playerView, lifecycle);
    this.media = media;
    this.content = TextUtils.isEmpty(media.seasonId) ? null : new ContentDao().viewById(media.seasonId);
    this.nextSubContent = findNextEpisode(content, media.contentId);
  }

  /**
   * The episode after the one playing, by episode number; null after the last one, or when the
   * one playing is not an episode of the content.
   */
  private static SubContent findNextEpisode(Content content, String playingId) {
    if (content == null || content.getSubContent() == null || playingId == null) {
      return null;
    }
    SubContent playing = null;
    for (SubContent episode : content.getSubContent()) {
      if (playingId.equals(episode.getId())) {
        playing = episode;
      }
    }
    if (playing == null) {
      return null;
    }
    SubContent next = null;
    for (SubContent episode : content.getSubContent()) {
      if (episode.getEpisodeNumber() > playing.getEpisodeNumber()
              && (next == null || episode.getEpisodeNumber() < next.getEpisodeNumber())) {
        next = episode;
      }
    }
    return next;
  }

  /**
   * The title's SMIL: the VOD streaming URL followed by its media id.
   */
  @Override
  protected String getStreamUrl() {
    return VODUtils.getVODStreamingURL + media.mediaID + "?";
  }

  /**
   * The player is told it plays the media it asked for.
   */
  @Override
  protected Media createMedia() {
    return media;
  }

  public boolean isNextEpisodeAvailable() {
    return nextSubContent != null;
  }

  public SubContent getNextAvailableSubContent() {
    return nextSubContent;
  }

  /**
   * The season or series the episode playing belongs to; null for a single title.
   */
  public Content getContent() {
    return content;
  }

  /**
   * What the end slate shows of the next episode; null when there is none.
   */
  public EndSlateModel getEndSlateModel() {
    if (nextSubContent == null) {
      return null;
    }
    String subTitle = VODUtils.createSubStringCatchUpGridItem(nextSubContent.getSeasonNumber(),
            String.valueOf(nextSubContent.getEpisodeNumber()));
    if (!TextUtils.isEmpty(nextSubContent.getEpisodeTitle())) {
      subTitle = TextUtils.isEmpty(subTitle) ? nextSubContent.getEpisodeTitle() : subTitle + ": " + nextSubContent.getEpisodeTitle();
    }
    String imageUrl = VODUtils.getImageURL(content.getLandscapeImageURL(), "ProductDetailTab");
    return new EndSlateModel(nextSubContent.getSeriesTitle() == null ? content.getTitle() : nextSubContent.getSeriesTitle(),
            new SpannableString(subTitle),
            nextSubContent.getEpisodeSynopsis() == null ? "" : nextSubContent.getEpisodeSynopsis(),
            imageUrl == null ? "" : imageUrl);
  }
}
