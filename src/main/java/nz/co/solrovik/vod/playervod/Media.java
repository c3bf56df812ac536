/*
 * Holds what the player needs for one item: title, a detail label, IDs, the manifest URL, episode
 * and season info, and the rating. The eight-argument constructor builds the detail label from the
 * season and episode numbers and fills the extra fields. The five-argument form leaves those extra
 * fields null. isLive stays false until setLive is called.
 */
package nz.co.solrovik.vod.playervod;

import android.text.TextUtils;

import java.io.Serializable;

public class Media implements Serializable {
    public String title;
    public String details;
    public String mediaID;
    public String manifestUrl;
    public String contentId ;
    public String seasonId;
    private boolean live = false;
    public int episodeNumber;
    public String seasonNumber;
    public String rating;


    public Media(String title, String details, String mediaID, String manifestUrl, int episodeNumber) {
        this.title = title;
        this.details = details;
        this.mediaID = mediaID;
        this.manifestUrl = manifestUrl;
        this.episodeNumber = episodeNumber;
    }

    public Media(String seriesTitle, String seasonNum, String mediaId, String m3u8Url, String contentId, String seasonId, int episodeNumber, String rating) {
       // The second argument here is the season number, but it is stored as the details label
       // produced from it, not as given.
       this(seriesTitle, formatEpisodeLabel(seasonNum, episodeNumber), mediaId, m3u8Url, episodeNumber);
       this.contentId = contentId;
       this.seasonId = seasonId;
       this.seasonNumber = seasonNum;
       this.rating = rating;
    }

    /**
     * For season "2" and episode 5 the label is "SEASON 2 EPISODE 5 ", with a trailing space. A
     * season of "0" or empty drops the season part, and an episode of 0 or less drops the episode
     * part. With both dropped the result is an empty string.
     */
    private static String formatEpisodeLabel(String seasonNum, int episodeNum) {
        String s = "";
        if (!TextUtils.isEmpty(seasonNum) && !seasonNum.equals("0")) {

            s += "Season " + seasonNum + " ";
        }
        if (episodeNum > 0) {
            s += "Episode " + episodeNum + " ";
        }
        return s.toUpperCase();
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    @Override
    public String toString() {
        return "Media{" +
                "title='" + title + '\'' +
                ", mediaID='" + mediaID + '\'' +
                ", manifestUrl='" + manifestUrl + '\'' +
                ", contentId='" + contentId + '\'' +
                ", seasonId='" + seasonId + '\'' +
                ", isLive=" + live +
                ", episodeNumber=" + episodeNumber +
                ", seasonNumber='" + seasonNumber + '\'' +
                ", rating='" + rating + '\'' +
                '}';
    }
}
