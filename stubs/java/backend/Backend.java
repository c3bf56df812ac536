// Backend stand-in: the servers the app talks to (config and initialise, MPX channels, feed, token and stream
// selector, concurrency locks, EPG events and search, catalogue and home feed, bookmarks, sign-in and user
// data, subscriptions, devices, parental settings, watchlist, remote record, account linking, terms) can't be
// had, so this one small server answers in their place, at the paths the app's Tag Manager container
// (res/raw/gtm_wbg8rsh.json) names under ${backend.url}, from the data files in stubs/resources/backend
// (Catalogue: what all viewers see; Accounts: what each one has and sends). It listens on 127.0.0.1 only,
// on a free port. startForApp() starts one and points the app at it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static backend.Catalogue.str;

/**
 * Serves each request through the synchronized dispatch method, which records "METHOD path" with
 * empty segments dropped, then routes first by an exact match of that string and then by path
 * shape for routes that carry an id in the path. An Accounts.Refusal becomes a response with its
 * own code and body, any other runtime exception becomes a 400, and a path that matches nothing
 * becomes a 404. Catalogue supplies the shared content, including the EPG events that are filtered
 * and paged here, and Accounts holds per-user state. The calls, expireSessions and streamLocks
 * methods lock on the same monitor as dispatch, so the state they read is never halfway through a
 * request.
 */
public final class Backend extends Dispatcher {

    /** The setting that points the app at the backend: its base URL, read by the Tag Manager container and RestModule. */
    public static final String URL_PROPERTY = "backend.url";

    private static final String TOKEN_HEADER = "Sky-X-Access-Token";

    /** MockWebServer logs every request at INFO; kept here so that the level set below holds. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Catalogue catalogue = new Catalogue();
    private final Accounts accounts = new Accounts(catalogue);
    private String base;
    private volatile boolean stopped;
    private final List<String> calls = new ArrayList<>();

    /** Starts a backend on a free port of 127.0.0.1 and sets the backend.url setting to it. */
    public static Backend startForApp() {
        SERVER_LOG.setLevel(Level.WARNING);
        Backend backend = new Backend();
        try {
            backend.server.setDispatcher(backend);
            backend.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
        backend.base = "http://127.0.0.1:" + backend.server.getPort();
        System.setProperty(URL_PROPERTY, backend.base);
        return backend;
    }

    public String url() {
        return base;
    }

    /** Ends every sign-in session, as a timeout would: the app's next call is refused with 403 and it renews. */
    public synchronized void expireSessions() {
        accounts.expireSessions();
    }

    /** The calls the app made, in order, as "METHOD path" (e.g. "GET mpx/select/001"). */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The stream locks held now, of every user and device. */
    public synchronized int streamLocks() {
        return accounts.streamLocks();
    }

    /** Stops the server; the app keeps its address and finds nothing there. */
    public void shutdown() {
        if (!stopped) {
            stopped = true;
            try {
                server.shutdown();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = new ArrayList<>(url.pathSegments());
        path.removeIf(String::isEmpty);
        calls.add(request.getMethod() + " " + String.join("/", path));
        try {
            return route(request.getMethod(), path, url, request);
        } catch (Accounts.Refusal refusal) {
            return json(refusal.code, refusal.body);
        } catch (RuntimeException e) {
            return json(400, Json.obj("message", "Bad request: " + e));
        }
    }

    private MockResponse route(String method, List<String> path, HttpUrl url, RecordedRequest request) {
        String route = method + " " + String.join("/", path);
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        switch (route) {
            case "GET config/initialise":
                return json(200, catalogue.initialise());
            case "GET mpx/channels":
                return json(200, catalogue.mpxChannels(base));
            case "GET mpx/feed":
                return json(200, catalogue.mpxFeed(base));
            case "GET mpx/token":
                return json(200, accounts.mpxToken(user(request), url.queryParameter("profileId"),
                        url.queryParameter("deviceId"), url.queryParameter("description")));
            case "GET mpx/bookmarks":
                return json(200, accounts.bookmarks(basicPassword(request), url.queryParameter("seasonId")));
            case "POST mpx/bookmark":
                accounts.saveBookmark(basicPassword(request), body(request));
                return new MockResponse().setResponseCode(201);
            case "GET concurrency/web/Concurrency/update":
                return json(200, accounts.updateLock(url.queryParameter("_id"), url.queryParameter("_sequenceToken"),
                        url.queryParameter("_encryptedLock")));
            case "GET concurrency/web/Concurrency/unlock":
                return json(200, accounts.unlock(url.queryParameter("_id"), url.queryParameter("_encryptedLock")));
            case "GET epg/events":
                return json(200, events(url));
            case "GET epg/search":
                return json(200, search(url));
            case "GET vod/content":
                return json(200, catalogue.allContent(base));
            case "GET vod/home":
                return json(200, catalogue.homeFeed(base));
            case "GET terms":
                return json(200, Json.obj("terms", new String(Catalogue.file("terms.html"), StandardCharsets.UTF_8)));
            case "POST auth/login":
                return json(200, accounts.login(body(request)));
            case "POST auth/renew":
                String token = request.getHeader(TOKEN_HEADER);
                return json(200, accounts.renew(token != null ? token : str(body(request), "sessionToken")));
            case "GET user":
                return json(200, accounts.userData(user(request), url.queryParameter("email")));
            case "PUT user":
                return json(200, accounts.updateUser(user(request), body(request)));
            case "POST user/register":
                return json(200, accounts.register(body(request)));
            case "GET user/subscriptions":
                return json(200, accounts.subscriptions(user(request), url.queryParameter("profileId")));
            case "GET user/occurrences":
                return json(200, accounts.occurrences(user(request), url.queryParameter("accountNumber")));
            case "GET devices":
                return json(200, accounts.devices(user(request), url.queryParameter("profileId"), url.queryParameter("product")));
            case "GET watchlist":
                return json(200, accounts.watchlist(user(request), url.queryParameter("profileId")));
            case "POST watchlist":
                return json(200, accounts.addToWatchlist(user(request), body(request)));
            case "POST record":
                accounts.record(user(request), body(request));
                return new MockResponse().setResponseCode(201);
            default:
                break;
        }
        if (path.size() == 3 && path.get(0).equals("mpx") && (path.get(1).equals("select") || path.get(1).equals("vod"))
                && method.equals("GET")) {
            return stream(path.get(1).equals("select"), last, url);
        }
        if (path.size() == 3 && path.get(0).equals("user") && method.equals("POST") && last.equals("emailResetParentalPin")) {
            accounts.resetPin(user(request), path.get(1));
            return new MockResponse().setResponseCode(204);
        }
        if (path.size() == 3 && path.get(0).equals("user") && method.equals("POST") && last.equals("link")) {
            return json(200, accounts.link(path.get(1), url.queryParameter("dateOfBirth"), url.queryParameter("identifier"),
                    url.queryParameter("customerType")));
        }
        if (path.size() == 2 && path.get(0).equals("devices") && method.equals("PUT")) {
            return json(200, accounts.renameDevice(user(request), url.queryParameter("profileId"), last, body(request)));
        }
        if (path.size() == 2 && path.get(0).equals("devices") && method.equals("DELETE")) {
            accounts.removeDevice(user(request), url.queryParameter("profileId"), last);
            // No reason phrase, as from the servers (HTTP/2): the app shows a success's message as an error.
            return new MockResponse().setStatus("HTTP/1.1 204 ");
        }
        if (path.size() == 2 && path.get(0).equals("watchlist") && method.equals("DELETE")) {
            accounts.removeFromWatchlist(user(request), last);
            return new MockResponse().setResponseCode(204);
        }
        if (path.size() == 4 && String.join("/", path.subList(0, 3)).equals("files/streams/vod") && method.equals("GET")) {
            return vodPlaylist(last.replace(".m3u8", ""));
        }
        if (path.size() >= 2 && (path.get(0).equals("files") || path.get(0).equals("images")) && method.equals("GET")) {
            byte[] bytes = Catalogue.file("files/" + String.join("/", path.subList(1, path.size())));
            if (bytes != null) {
                return new MockResponse().setHeader("Content-Type", contentType(last)).setBody(new Buffer().write(bytes));
            }
        }
        return json(404, Json.obj("message", "No such resource: " + route));
    }

    private Accounts.User user(RecordedRequest request) {
        return accounts.session(request.getHeader(TOKEN_HEADER));
    }

    /** The MPX token of an "Authorization: Basic base64(':' + token)" header. */
    private static String basicPassword(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.substring(decoded.indexOf(':') + 1);
    }

    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** The SMIL of a live channel's or a VOD item's stream selector. */
    private MockResponse stream(boolean live, String id, HttpUrl url) {
        String subscriptionCode;
        String stream;
        if (live) {
            JsonObject channel = catalogue.channel(id);
            if (channel == null) {
                return json(404, Json.obj("message", "No such channel."));
            }
            subscriptionCode = str(channel, "subscriptionCode");
            stream = str(channel, "stream");
        } else {
            JsonObject item = catalogue.itemForMedia(id);
            JsonObject title = item == null ? null : catalogue.titleOf(str(item, "id"));
            if (title == null) {
                return json(404, Json.obj("message", "No such media."));
            }
            subscriptionCode = str(title, "subCode");
            stream = "vod/" + id + ".m3u8";
        }
        String smil = accounts.select(url.queryParameter("auth"), url.queryParameter("username"), subscriptionCode,
                base + "/files/streams/" + stream, base + "/concurrency");
        return new MockResponse().setHeader("Content-Type", "application/smil+xml").setBody(smil);
    }

    /** A VOD item's playlist: the one segment repeated for the item's length in seconds in the catalogue. */
    private MockResponse vodPlaylist(String mediaId) {
        JsonObject item = catalogue.itemForMedia(mediaId);
        if (item == null) {
            return json(404, Json.obj("message", "No such media."));
        }
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int left = item.get("seconds").getAsInt(); left > 0; left -= 6) {
            playlist.append("#EXTINF:").append(Math.min(6, left)).append(".0,\n../segment0.ts\n");
        }
        return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                .setBody(playlist.append("#EXT-X-ENDLIST\n").toString());
    }

    /** EPG events of the channels asked for that fall in [start, end) ms, or run into it with includeInFlights. */
    private JsonObject events(HttpUrl url) {
        List<String> channels = list(url.queryParameter("channelNumber"));
        long start = Long.parseLong(url.queryParameter("start"));
        long end = Long.parseLong(url.queryParameter("end"));
        boolean inFlights = Boolean.parseBoolean(url.queryParameter("includeInFlights"));
        boolean synopsis = !"false".equals(url.queryParameter("returnSynopsis"));
        int limit = url.queryParameter("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(url.queryParameter("limit"));
        JsonArray events = new JsonArray();
        for (Catalogue.Event event : catalogue.events) {
            boolean inWindow = inFlights ? event.end > start && event.start < end : event.start >= start && event.start < end;
            if (inWindow && (channels.isEmpty() || channels.contains(event.channel)) && events.size() < limit) {
                JsonObject json = Json.obj("channelNumber", Integer.parseInt(event.channel), "id", event.id, "rating", event.rating,
                        "start", String.valueOf(event.start), "end", String.valueOf(event.end),
                        "synopsis", synopsis ? event.synopsis : "", "title", event.title, "genres", event.genres);
                if (!event.seriesId.isEmpty()) {
                    // A programme of no series has no seriesId.
                    json.addProperty("seriesId", event.seriesId);
                }
                events.add(json);
            }
        }
        return Json.obj("events", events);
    }

    /** Events whose title or synopsis holds the words, on the channels asked for, not ended by start (s), sorted and paged. */
    private JsonObject search(HttpUrl url) {
        String words = url.queryParameter("search");
        if (words == null || words.trim().isEmpty()) {
            throw new Accounts.Refusal(400, "message", "Enter something to search for.");
        }
        String query = words.trim().toLowerCase(Locale.ROOT);
        List<String> channels = list(url.queryParameter("channel"));
        long from = url.queryParameter("start") == null ? 0 : Long.parseLong(url.queryParameter("start")) * 1000;
        int offset = url.queryParameter("offset") == null ? 0 : Integer.parseInt(url.queryParameter("offset"));
        int limit = url.queryParameter("limit") == null ? 20 : Integer.parseInt(url.queryParameter("limit"));
        List<Catalogue.Event> found = new ArrayList<>();
        for (Catalogue.Event event : catalogue.events) {
            if (event.end > from && (channels.isEmpty() || channels.contains(event.channel))
                    && (event.title.toLowerCase(Locale.ROOT).contains(query) || event.synopsis.toLowerCase(Locale.ROOT).contains(query))) {
                found.add(event);
            }
        }
        Comparator<Catalogue.Event> order = Comparator.comparingLong(e -> e.start);
        String sort = url.queryParameter("sort");
        if ("TITLE".equalsIgnoreCase(sort)) {
            order = Comparator.<Catalogue.Event, String>comparing(e -> e.title).thenComparing(order);
        } else if ("CHANNEL".equalsIgnoreCase(sort)) {
            order = Comparator.<Catalogue.Event, String>comparing(e -> e.channel).thenComparing(order);
        }
        if ("DESC".equalsIgnoreCase(url.queryParameter("sortorder"))) {
            order = order.reversed();
        }
        found.sort(order);
        JsonArray events = new JsonArray();
        for (Catalogue.Event event : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            events.add(Json.obj("id", event.id, "channel", event.channel, "title", event.title, "synopsis", event.synopsis,
                    "genre", event.genres.size() > 0 ? event.genres.get(0).getAsString() : "", "rating", event.rating,
                    "start", String.valueOf(event.start / 1000), "end", String.valueOf(event.end / 1000)));
        }
        return Json.obj("offset", String.valueOf(offset), "limit", String.valueOf(limit), "count", String.valueOf(found.size()),
                "mtime", String.valueOf(System.currentTimeMillis() / 1000), "events", events);
    }

    private static List<String> list(String commaSeparated) {
        List<String> values = new ArrayList<>();
        if (commaSeparated != null) {
            for (String value : commaSeparated.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".ts")) {
            return "video/mp2t";
        }
        return "application/octet-stream";
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody(body.toString());
    }
}
