/*
 * Two kinds of playable content: live streams or on-demand video.
 */
package nz.co.solrovik.vod.player.model;

public enum ContentType {
    live,
    vod
}
