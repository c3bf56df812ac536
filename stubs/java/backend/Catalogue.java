// Backend stand-in (see Backend): what every viewer sees the same. The channels, ratings and reseller types
// of config.json, a week of EPG events generated at start from the daily schedule of schedule.json, and the
// VOD catalogue and home feed of catalogue.json, turned into the JSON the app's DTOs read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Catalogue {

    /** The app's market: EPG days and catalogue dates are counted in its time zone. */
    static final ZoneId ZONE = ZoneId.of("Pacific/Auckland");

    // The MPX asset types the app looks for (its R.string *_asset_type_* values and VODChannelManager's).
    private static final String STREAM = "SkyGOStream";
    private static final String STREAM_LOW = "SkyGOLowQualityStream";
    private static final String[] LOGOS = {"SkyGOChannelLogoEPG", "SkyGOChannelLogoHome", "SkyGOChannelLogoScrollBar"};
    private static final String CHANNEL_LOGO = "SkyGOChannelLogo";
    private static final String LIVE_LOGO = "SkyGOLiveTVLogo";
    private static final String PROMO_PORTRAIT = "PromoImagePortrait";
    private static final String PROMO_LANDSCAPE = "PromoImageLandscape";

    static final class Event {
        String id;
        String channel;
        String title;
        String synopsis;
        String rating;
        String seriesId;
        JsonArray genres;
        long start;
        long end;
    }

    final JsonObject config = read("config.json").getAsJsonObject();
    final List<Event> events = new ArrayList<>();
    private final JsonObject catalogue = read("catalogue.json").getAsJsonObject();

    Catalogue() {
        generateEvents(read("schedule.json").getAsJsonObject());
    }

    /**
     * From yesterday to eight days ahead, each channel's daily schedule; a slot ends where the next starts.
     * An event's id is a whole number within an int, as the app takes it (the reminder's notification id):
     * the channel number, then the start in minutes since the epoch modulo a million (about 694 days, more
     * than the days generated), so the same on each fetch and unique per channel and start.
     */
    private void generateEvents(JsonObject schedule) {
        LocalDate today = LocalDate.now(ZONE);
        for (Map.Entry<String, JsonElement> channel : schedule.entrySet()) {
            JsonArray slots = channel.getValue().getAsJsonArray();
            for (int day = -1; day <= 8; day++) {
                LocalDate date = today.plusDays(day);
                for (int i = 0; i < slots.size(); i++) {
                    JsonObject slot = slots.get(i).getAsJsonObject();
                    ZonedDateTime start = date.atTime(LocalTime.parse(str(slot, "at"))).atZone(ZONE);
                    ZonedDateTime end = i + 1 < slots.size()
                            ? date.atTime(LocalTime.parse(str(slots.get(i + 1).getAsJsonObject(), "at"))).atZone(ZONE)
                            : date.plusDays(1).atTime(LocalTime.parse(str(slots.get(0).getAsJsonObject(), "at"))).atZone(ZONE);
                    Event event = new Event();
                    event.id = String.valueOf(Integer.parseInt(channel.getKey()) * 1_000_000
                            + start.toEpochSecond() / 60 % 1_000_000);
                    event.channel = channel.getKey();
                    event.title = str(slot, "title");
                    event.synopsis = str(slot, "synopsis");
                    event.rating = str(slot, "rating");
                    event.seriesId = str(slot, "seriesId");
                    event.genres = slot.getAsJsonArray("genres");
                    event.start = start.toInstant().toEpochMilli();
                    event.end = end.toInstant().toEpochMilli();
                    events.add(event);
                }
            }
        }
        events.sort(Comparator.comparingLong((Event e) -> e.start).thenComparing(e -> e.channel));
    }

    Event event(String id) {
        for (Event event : events) {
            if (event.id.equals(id)) {
                return event;
            }
        }
        return null;
    }

    JsonArray channels() {
        return config.getAsJsonArray("channels");
    }

    JsonObject channel(String id) {
        for (JsonElement channel : channels()) {
            if (str(channel.getAsJsonObject(), "id").equals(id)) {
                return channel.getAsJsonObject();
            }
        }
        return null;
    }

    /** The initialise call: channel line-up with order and subscription, parental ratings, reseller types. */
    JsonObject initialise() {
        JsonArray channels = new JsonArray();
        for (JsonElement element : channels()) {
            JsonObject channel = element.getAsJsonObject();
            channels.add(Json.obj("id", str(channel, "id"), "order", str(channel, "order"),
                    "subscriptionCode", str(channel, "subscriptionCode"),
                    "remoteRecordEnabled", str(channel, "remoteRecordEnabled"), "name", str(channel, "name")));
        }
        return Json.obj("channels", channels, "ratings", config.get("ratings"), "customerType", config.get("customerType"));
    }

    /** The MPX channel list (VOD screens): titles, order and logos. */
    JsonObject mpxChannels(String base) {
        JsonArray entries = new JsonArray();
        for (JsonElement element : channels()) {
            JsonObject channel = element.getAsJsonObject();
            String logo = base + "/files/" + str(channel, "logo");
            entries.add(Json.obj("title", str(channel, "name"), "description", str(channel, "description"),
                    "sky$skyGOChannelID", str(channel, "id"), "sky$Rating", str(channel, "rating"),
                    "sky$channelOrder", str(channel, "order"),
                    "media$content", Json.arr(Json.obj("plfile$streamingUrl", logo, "plfile$assetTypes", Json.arr(CHANNEL_LOGO))),
                    "media$thumbnails", Json.arr(Json.obj("plfile$streamingUrl", logo, "plfile$assetTypes", Json.arr(LIVE_LOGO)))));
        }
        return Json.obj("entries", entries);
    }

    /** The MPX feed (live TV): each channel's stream selector URLs and logos, then the promo images. */
    JsonObject mpxFeed(String base) {
        JsonArray entries = new JsonArray();
        for (JsonElement element : channels()) {
            JsonObject channel = element.getAsJsonObject();
            String select = base + "/mpx/select/" + str(channel, "id") + "?mbr=true";
            entries.add(Json.obj("title", str(channel, "name"), "description", str(channel, "description"),
                    "sky$skyGOChannelID", str(channel, "id"), "sky$Rating", str(channel, "rating"),
                    "media$content", Json.arr(
                            Json.obj("plfile$url", select, "plfile$assetTypes", Json.arr(STREAM)),
                            Json.obj("plfile$url", select + "&quality=low", "plfile$assetTypes", Json.arr(STREAM_LOW))),
                    "media$thumbnails", Json.arr(Json.obj("plfile$url", base + "/files/" + str(channel, "logo"),
                            "plfile$assetTypes", Json.arr((Object[]) LOGOS)))));
        }
        JsonObject promo = config.getAsJsonObject("promo");
        entries.add(Json.obj("title", "Promo", "description", "", "sky$skyGOChannelID", "",
                "media$content", new JsonArray(),
                "media$thumbnails", Json.arr(
                        Json.obj("plfile$url", base + "/files/" + str(promo, "portrait"), "plfile$assetTypes", Json.arr(PROMO_PORTRAIT)),
                        Json.obj("plfile$url", base + "/files/" + str(promo, "landscape"), "plfile$assetTypes", Json.arr(PROMO_LANDSCAPE)))));
        return Json.obj("entries", entries);
    }

    JsonArray content() {
        return catalogue.getAsJsonArray("content");
    }

    /** The title or episode with this id, or null. */
    JsonObject item(String id) {
        JsonObject title = titleOf(id);
        if (title == null || str(title, "id").equals(id)) {
            return title;
        }
        for (JsonElement episode : title.getAsJsonArray("episodes")) {
            if (str(episode.getAsJsonObject(), "id").equals(id)) {
                return episode.getAsJsonObject();
            }
        }
        return null;
    }

    /** The title whose id, or one of whose episodes' id, this is, or null. */
    JsonObject titleOf(String id) {
        for (JsonElement element : content()) {
            JsonObject item = element.getAsJsonObject();
            if (str(item, "id").equals(id)) {
                return item;
            }
            if (item.has("episodes")) {
                for (JsonElement episode : item.getAsJsonArray("episodes")) {
                    if (str(episode.getAsJsonObject(), "id").equals(id)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /** The title or episode that plays as this media id, or null. */
    JsonObject itemForMedia(String mediaId) {
        for (JsonElement element : content()) {
            JsonObject item = element.getAsJsonObject();
            if (str(item, "mediaId").equals(mediaId)) {
                return item;
            }
            if (item.has("episodes")) {
                for (JsonElement episode : item.getAsJsonArray("episodes")) {
                    if (str(episode.getAsJsonObject(), "mediaId").equals(mediaId)) {
                        return episode.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** The catch-up catalogue: every title, with its episodes as sub-content, dated from today; images by their path on the imagery service. */
    JsonObject allContent(String base) {
        JsonArray data = new JsonArray();
        for (JsonElement element : content()) {
            JsonObject item = element.getAsJsonObject();
            JsonObject out = Json.obj("id", str(item, "id"), "title", str(item, "title"), "synopsis", str(item, "synopsis"),
                    "channelNumber", str(item, "channelNumber"), "type", str(item, "type"), "duration", str(item, "duration"),
                    "genre", str(item, "genre"), "rating", str(item, "rating"), "section", str(item, "section"),
                    "addDate", date(item, "addedDaysAgo", -1), "expiryDate", date(item, "expiresInDays", 1),
                    "seasonNumber", str(item, "seasonNumber"), "isNew", bool(item, "isNew"), "wrap", bool(item, "isWrap"),
                    "mediaId", str(item, "mediaId"), "seriesTitle", str(item, "seriesTitle"), "subCode", str(item, "subCode"),
                    "isDownloadable", bool(item, "downloadable"),
                    "manifestUrl", item.has("mediaId") ? base + "/files/streams/download.m3u8" : "",
                    "stars", item.has("stars") ? item.get("stars") : new JsonArray(),
                    "directors", item.has("directors") ? item.get("directors") : new JsonArray(),
                    "images", Json.obj("portraitImage", str(item, "portrait"), "landscapeImage", str(item, "landscape")));
            JsonArray subContent = new JsonArray();
            if (item.has("episodes")) {
                for (JsonElement e : item.getAsJsonArray("episodes")) {
                    JsonObject episode = e.getAsJsonObject();
                    subContent.add(Json.obj("id", str(episode, "id"), "seriesTitle", str(item, "seriesTitle"),
                            "episodeNumber", episode.get("episodeNumber").getAsInt(), "episodeTitle", str(episode, "episodeTitle"),
                            "seasonNumber", str(item, "seasonNumber"), "episodeSynopsis", str(episode, "episodeSynopsis"),
                            "rating", str(episode, "rating"), "duration", str(episode, "duration"), "isNew", bool(episode, "isNew"),
                            "addDate", date(episode, "addedDaysAgo", -1), "expiryDate", date(episode, "expiresInDays", 1),
                            "mediaId", str(episode, "mediaId"), "isDownloadable", bool(item, "downloadable"),
                            "manifestUrl", base + "/files/streams/download.m3u8"));
                }
            }
            out.add("subContent", subContent);
            data.add(out);
        }
        return Json.obj("data", data, "itemCount", data.size());
    }

    /** The home feed: its rails, each item filled in from the catalogue (or given whole, for links). */
    JsonObject homeFeed(String base) {
        JsonArray data = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("home")) {
            JsonObject rail = element.getAsJsonObject();
            JsonArray content = new JsonArray();
            for (JsonElement entry : rail.getAsJsonArray("items")) {
                if (entry.isJsonPrimitive()) {
                    JsonObject item = item(entry.getAsString());
                    if (item == null) {
                        continue;
                    }
                    content.add(Json.obj("id", str(item, "id"), "title", str(item, "title"), "subTitle", str(item, "genre"),
                            "channelNumber", str(item, "channelNumber"), "type", "product", "link", "",
                            "imageURL", str(item, "landscape")));
                } else {
                    JsonObject link = entry.getAsJsonObject();
                    content.add(Json.obj("id", "", "title", str(link, "title"), "subTitle", str(link, "subTitle"),
                            "channelNumber", str(link, "channelNumber"), "type", str(link, "type"), "link", base + "/" + str(link, "link"),
                            "imageURL", str(link, "image")));
                }
            }
            data.add(Json.obj("name", str(rail, "name"), "section", str(rail, "section"), "display", str(rail, "display"),
                    "title", str(rail, "title"), "content", content));
        }
        return Json.obj("data", data, "itemCount", data.size());
    }

    private static String date(JsonObject item, String daysKey, int sign) {
        long days = item.has(daysKey) ? item.get(daysKey).getAsLong() : 0;
        return ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.HOURS).plusDays(sign * days)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    static JsonElement read(String name) {
        return JsonParser.parseString(new String(file(name), StandardCharsets.UTF_8));
    }

    /** A data file beside the stand-in (stubs/resources/backend), or null. */
    static byte[] file(String name) {
        if (name.contains("..")) {
            return null;
        }
        try (InputStream in = Catalogue.class.getClassLoader().getResourceAsStream("backend/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
