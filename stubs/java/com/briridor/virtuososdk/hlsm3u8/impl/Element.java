// Stand-in for the Virtuoso download SDK's HLS model Element: a URI line of a playlist (a
// segment, a variant playlist or a rendition) with the tags before it, or one such tag.
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class Element {
    private URI uri;
    private float duration;
    private String title;
    private EncryptionInfo encryption;
    private PlaylistInfo playlistInfo;
    private MediaInfo mediaInfo;
    private final List<Element> raw = new ArrayList<>();
    private String tag;
    private String data;

    Element() {
    }

    static Element rawTag(String tag, String data) {
        Element e = new Element();
        e.tag = tag;
        e.data = data;
        return e;
    }

    void setUri(URI uri) {
        this.uri = uri;
    }

    void setDuration(float duration, String title) {
        this.duration = duration;
        this.title = title;
    }

    void setEncryption(EncryptionInfo encryption) {
        this.encryption = encryption;
    }

    void setPlaylistInfo(PlaylistInfo info) {
        playlistInfo = info;
    }

    void setMediaInfo(MediaInfo info) {
        mediaInfo = info;
    }

    void addRaw(List<Element> tags) {
        raw.addAll(tags);
    }

    public boolean isPlayList() {
        return playlistInfo != null;
    }

    public boolean isMedia() {
        return mediaInfo != null;
    }

    public URI getURI() {
        return uri;
    }

    public PlaylistInfo getPlayListInfo() {
        return playlistInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isEncrypted() {
        return encryption != null;
    }

    public EncryptionInfo getEncryptionInfo() {
        return encryption;
    }

    public float getFloatDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasRawElements() {
        return !raw.isEmpty();
    }

    public List<Element> rawElements() {
        return raw;
    }

    public String getTag() {
        return tag;
    }

    public String getData() {
        return data;
    }
}
