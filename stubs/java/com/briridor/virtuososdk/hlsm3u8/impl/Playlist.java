// Stand-in for the Virtuoso download SDK's HLS playlist parser: reads a master or media playlist
// into Elements. Tags that the local proxy must write back when it serves the downloaded
// playlist are kept as raw elements of the URI line they precede.
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {
    private final List<Element> elements;
    private final String rawManifest;
    private final int targetDuration;
    private final String type;
    private final String version;

    private Playlist(List<Element> elements, String rawManifest, int targetDuration, String type, String version) {
        this.elements = elements;
        this.rawManifest = rawManifest;
        this.targetDuration = targetDuration;
        this.type = type;
        this.version = version;
    }

    public static Playlist parse(InputStream in) throws ParseException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder raw = new StringBuilder();
        List<Element> elements = new ArrayList<>();
        List<Element> pendingTags = new ArrayList<>();
        Element current = new Element();
        EncryptionInfo encryption = null;
        int targetDuration = 0;
        String type = "VOD";
        String version = "3";
        boolean header = false;
        String line;
        while ((line = reader.readLine()) != null) {
            raw.append(line).append('\n');
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (!header) {
                if (!line.startsWith("#EXTM3U")) {
                    throw new ParseException("not an HLS playlist: " + line);
                }
                header = true;
                pendingTags.add(Element.rawTag("#EXTM3U", null));
                continue;
            }
            if (line.startsWith("#")) {
                int colon = line.indexOf(':');
                String tag = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? null : line.substring(colon + 1);
                switch (tag) {
                    case "#EXT-X-KEY":
                        encryption = EncryptionInfo.fromAttributes(value, null);
                        if ("NONE".equals(encryption.getMethod())) {
                            encryption = null;
                        }
                        break;
                    case "#EXT-X-ENDLIST":
                        break;
                    case "#EXT-X-STREAM-INF":
                        current.setPlaylistInfo(new PlaylistInfo(line, Attributes.parse(value)));
                        break;
                    case "#EXT-X-MEDIA": {
                        MediaInfo info = new MediaInfo(line, Attributes.parse(value));
                        Element media = new Element();
                        media.setMediaInfo(info);
                        String uri = Attributes.parse(value).get("URI");
                        media.setUri(uri == null ? null : URI.create(uri));
                        elements.add(media);
                        break;
                    }
                    case "#EXTINF": {
                        int comma = value.indexOf(',');
                        String d = comma < 0 ? value : value.substring(0, comma);
                        String title = comma < 0 ? null : value.substring(comma + 1).trim();
                        try {
                            current.setDuration(Float.parseFloat(d.trim()), title);
                        } catch (NumberFormatException e) {
                            throw new ParseException("bad #EXTINF: " + line);
                        }
                        pendingTags.add(Element.rawTag(tag, value));
                        break;
                    }
                    default:
                        if (tag.equals("#EXT-X-TARGETDURATION")) {
                            targetDuration = Attributes.toInt(value, 0);
                        } else if (tag.equals("#EXT-X-VERSION")) {
                            version = value.trim();
                        } else if (tag.equals("#EXT-X-PLAYLIST-TYPE")) {
                            type = value.trim();
                        }
                        if (tag.startsWith("#EXT")) {
                            pendingTags.add(Element.rawTag(tag, value));
                        }
                        break;
                }
                continue;
            }
            // a URI line closes the element the tags before it describe
            current.setUri(URI.create(line.replace(" ", "%20")));
            if (!current.isPlayList()) {
                current.setEncryption(encryption);
            } else {
                pendingTags.clear();
            }
            current.addRaw(pendingTags);
            pendingTags.clear();
            elements.add(current);
            current = new Element();
        }
        if (!header) {
            throw new ParseException("empty playlist");
        }
        return new Playlist(Collections.unmodifiableList(elements), raw.toString(), targetDuration, type, version);
    }

    public List<Element> getElements() {
        return elements;
    }

    public String getRawManifest() {
        return rawManifest;
    }

    public int getTargetDuration() {
        return targetDuration;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
