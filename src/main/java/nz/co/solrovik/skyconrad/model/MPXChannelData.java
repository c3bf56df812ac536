/*
 * Holds one channel's feed details: identifiers, title, description, several image URLs, two
 * stream URLs and a default rating, all as strings behind getters and setters. getStream chooses
 * which stream URL to play by combining the stored URLs with a saved user setting. As a result,
 * its answer can change between calls while this object stays the same.
 */
package nz.co.solrovik.skyconrad.model;

import android.content.Context;

import java.io.Serializable;

import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;

/**
 * Declares no serialVersionUID, so Java serialization derives one from the class's structure, and
 * changing its fields changes that value.
 */
public class MPXChannelData implements Serializable {
    private String channelId;
    private String title;
    private String channelDescription;
    private String skyGoChannelId;
    private String epgChannelImageUrl;
    private String homeChannelImageUrl;
    private String scrollChannelImageUrl;
    private String skyStreamUrl;
    /**
     * Optional alternate stream; getStream treats an empty string the same as a missing one.
     */
    private String lowQualitySkyStreamUrl;
    private String defaultRating;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Returns the low-quality URL only when it is non-null and non-empty and the low-quality
     * setting loaded through the context is on; otherwise returns the main URL, which may itself
     * be null.
     */
    public String getStream(Context context) {
        // The null and length checks run first, so the preference is read only when a low-quality
        // URL exists.
        if (this.lowQualitySkyStreamUrl != null && this.lowQualitySkyStreamUrl.length() > 0 && SettingSharedPrefData.loadIsLowQualityStream(context)){
            return this.lowQualitySkyStreamUrl;
        }
        return this.skyStreamUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public void setChannelDescription(String channelDescription) {
        this.channelDescription = channelDescription;
    }

    public String getSkyGoChannelId() {
        return skyGoChannelId;
    }

    public void setSkyGoChannelId(String skyGoChannelId) {
        this.skyGoChannelId = skyGoChannelId;
    }

    public String getEpgChannelImageUrl() {
        return epgChannelImageUrl;
    }

    public void setEpgChannelImageUrl(String epgChannelImageUrl) {
        this.epgChannelImageUrl = epgChannelImageUrl;
    }

    public String getHomeChannelImageUrl() {
        return homeChannelImageUrl;
    }

    public void setHomeChannelImageUrl(String homeChannelImageUrl) {
        this.homeChannelImageUrl = homeChannelImageUrl;
    }

    public String getScrollChannelImageUrl() {
        return scrollChannelImageUrl;
    }

    public void setScrollChannelImageUrl(String scrollChannelImageUrl) {
        this.scrollChannelImageUrl = scrollChannelImageUrl;
    }

    public String getSkyStreamUrl() {
        return skyStreamUrl;
    }

    public void setSkyStreamUrl(String skyStreamUrl) {
        this.skyStreamUrl = skyStreamUrl;
    }

    public String getLowQualitySkyStreamUrl() {
        return lowQualitySkyStreamUrl;
    }

    public void setLowQualitySkyStreamUrl(String lowQualitySkyStreamUrl) {
        this.lowQualitySkyStreamUrl = lowQualitySkyStreamUrl;
    }

    public String getDefaultRating() {
        return defaultRating;
    }

    public void setDefaultRating(String defaultRating) {
        this.defaultRating = defaultRating;
    }
}
