// Backend stand-in (see Backend): what belongs to each viewer. The users and billing accounts of users.json,
// and what the app sends while it runs: sessions and MPX tokens, registered devices, parental PIN, level and
// control, watchlist, bookmarks, recordings and stream locks. Kept in memory for the life of the server.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static backend.Catalogue.str;

final class Accounts {

    /** An answer other than success: the status code and the JSON body the app reads for it. */
    static final class Refusal extends RuntimeException {
        final int code;
        final JsonObject body;

        Refusal(int code, Object... body) {
            super(code + " " + Arrays.toString(body));
            this.code = code;
            this.body = Json.obj(body);
        }
    }

    static final class User {
        String email;
        String password;
        String profileId;
        String firstName;
        String lastName;
        String accountNumber;
        boolean associated;
        String parentalPIN;
        String parentalRatingLevel;
        boolean parentalControlEnabled;
        List<String> subscriptions = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<JsonObject> occurrences = new ArrayList<>();
        final List<JsonObject> watchlist = new ArrayList<>();
        final Map<String, JsonObject> bookmarks = new LinkedHashMap<>();
        final List<JsonObject> recordings = new ArrayList<>();
    }

    static final class Device {
        String deviceId;
        String alias;
        String description;
        String model;
        int registeredDaysAgo;
        String dateRegistered;
        boolean enabled = true;
    }

    private static final class Token {
        final User user;
        final String deviceId;
        final long expires;

        Token(User user, String deviceId, long expires) {
            this.user = user;
            this.deviceId = deviceId;
            this.expires = expires;
        }
    }

    private static final class Lock {
        String id;
        String sequenceToken;
        String lock;
        User user;
        String deviceId;
        long expires;
    }

    private final Catalogue catalogue;
    private final List<User> users = new ArrayList<>();
    private final JsonArray billingAccounts;
    private final Map<String, Token> sessions = new HashMap<>();
    private final Map<String, Token> mpxTokens = new HashMap<>();
    private final Map<String, Lock> locks = new HashMap<>();
    private int nextId = 1;

    Accounts(Catalogue catalogue) {
        this.catalogue = catalogue;
        JsonObject data = Catalogue.read("users.json").getAsJsonObject();
        users.addAll(Arrays.asList(new Gson().fromJson(data.get("users"), User[].class)));
        for (User user : users) {
            for (Device device : user.devices) {
                device.dateRegistered = LocalDate.now(Catalogue.ZONE).minusDays(device.registeredDaysAgo)
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            }
        }
        billingAccounts = data.getAsJsonArray("accounts");
    }

    private int limit(String key) {
        return catalogue.config.get(key).getAsInt();
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    // ---- sign-in --------------------------------------------------------------------------------------

    JsonObject login(JsonObject body) {
        String username = str(body, "username");
        String password = str(body, "password");
        if (username.isEmpty() || password.isEmpty()) {
            throw new Refusal(400, "status", "FAILURE", "message", "Enter your email and password.");
        }
        for (User user : users) {
            if (user.email.equalsIgnoreCase(username) && user.password.equals(password)) {
                return sessionAnswer(user, str(body, "deviceID"));
            }
        }
        throw new Refusal(401, "status", "FAILURE", "message", "The email or password is incorrect.");
    }

    /** A new session for the holder of this one, expired or not; the old token stops working. */
    JsonObject renew(String token) {
        Token old = token == null ? null : sessions.remove(token);
        if (old == null) {
            throw new Refusal(401, "status", "FAILURE", "message", "Session not recognised. Please sign in again.");
        }
        return sessionAnswer(old.user, old.deviceId);
    }

    private JsonObject sessionAnswer(User user, String deviceId) {
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + limit("sessionMinutes") * 60_000L;
        sessions.put(token, new Token(user, deviceId, expires));
        return Json.obj("status", "SUCCESS", "message", "", "partnerToken", "", "sessiontoken", token,
                "tokenExpires", expires, "failoverMode", false, "callbackURL", "", "refreshToken", UUID.randomUUID().toString(),
                "profileId", user.profileId);
    }

    /** The user of a live session token. An unknown or expired one is refused with 403, on which the app renews. */
    User session(String token) {
        Token session = token == null ? null : sessions.get(token);
        if (session == null || session.expires < System.currentTimeMillis()) {
            throw new Refusal(403, "message", "Session expired.");
        }
        return session.user;
    }

    /** Ends every session now (their tokens can still be renewed), as when they time out. */
    void expireSessions() {
        for (Map.Entry<String, Token> entry : sessions.entrySet()) {
            Token old = entry.getValue();
            entry.setValue(new Token(old.user, old.deviceId, 0));
        }
    }

    private static void sameProfile(User user, String profileId, int code) {
        if (!user.profileId.equals(profileId)) {
            throw new Refusal(code, "message", "This profile does not belong to the signed-in user.");
        }
    }

    // ---- user data and parental settings --------------------------------------------------------------

    JsonObject userData(User user, String email) {
        if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(user.email)) {
            throw new Refusal(404, "message", "No user with this email.");
        }
        return Json.obj("email", user.email, "firstName", user.firstName, "lastName", user.lastName,
                "accountNumber", user.accountNumber, "associated", user.associated, "parentalPIN", user.parentalPIN,
                "parentalRatingLevel", user.parentalRatingLevel, "parentalControlEnabled", user.parentalControlEnabled);
    }

    /** Applies the parental settings in the body (PIN, rating level, control on/off) and answers the user data. */
    JsonObject updateUser(User user, JsonObject body) {
        if (!str(body, "email").equalsIgnoreCase(user.email)) {
            throw new Refusal(400, "message", "The email does not match the signed-in user.");
        }
        String pin = str(body, "parentalPin");
        if (body.has("parentalPin") && !pin.matches("\\d{4}")) {
            throw new Refusal(400, "message", "The PIN must be four digits.");
        }
        String level = str(body, "parentalRatingLevel");
        if (body.has("parentalRatingLevel") && !ratingIds().contains(level)) {
            throw new Refusal(400, "message", "Unknown parental rating level.");
        }
        if (body.has("parentalPin")) {
            user.parentalPIN = pin;
        }
        if (body.has("parentalRatingLevel")) {
            user.parentalRatingLevel = level;
        }
        if (body.has("parentalControlEnabled")) {
            user.parentalControlEnabled = body.get("parentalControlEnabled").getAsBoolean();
        }
        return userData(user, null);
    }

    private List<String> ratingIds() {
        List<String> ids = new ArrayList<>();
        for (JsonElement rating : catalogue.config.getAsJsonArray("ratings")) {
            ids.add(str(rating.getAsJsonObject(), "id"));
        }
        return ids;
    }

    /** "Emails" the user a new PIN: the PIN changes, and the app reads it with the user data. */
    void resetPin(User user, String profileId) {
        sameProfile(user, profileId, 404);
        user.parentalPIN = String.format(Locale.ROOT, "%04d", (int) (Math.random() * 10000));
    }

    JsonObject subscriptions(User user, String profileId) {
        sameProfile(user, profileId, 400);
        return Json.obj("onlineSubscriptions", new Gson().toJsonTree(user.subscriptions));
    }

    JsonObject occurrences(User user, String accountNumber) {
        if (!user.associated || !user.accountNumber.equals(accountNumber)) {
            throw new Refusal(400, "message", "No decoders on this account.");
        }
        JsonArray occurrences = new JsonArray();
        for (JsonObject occurrence : user.occurrences) {
            JsonObject copy = occurrence.deepCopy();
            copy.addProperty("accountNumber", user.accountNumber);
            occurrences.add(copy);
        }
        return Json.obj("occurrences", occurrences);
    }

    // ---- registration and account linking -------------------------------------------------------------

    JsonObject register(JsonObject body) {
        String email = str(body, "email");
        if (!email.contains("@") || str(body, "password").length() < 6) {
            throw new Refusal(400, "message", "Enter a valid email and a password of at least six characters.");
        }
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                throw new Refusal(409, "message", "An account with this email already exists.");
            }
        }
        User user = new User();
        user.email = email;
        user.password = str(body, "password");
        user.firstName = str(body, "firstName");
        user.lastName = str(body, "lastName");
        user.profileId = newId("P9");
        user.accountNumber = "";
        user.parentalPIN = "";
        user.parentalRatingLevel = ratingIds().get(ratingIds().size() - 1);
        users.add(user);
        return Json.obj("profileId", user.profileId, "email", user.email, "message", "Account created.");
    }

    /** Links a profile to the billing account whose number and date of birth match; the account's subscriptions come with it. */
    JsonObject link(String profileId, String dateOfBirth, String identifier, String customerType) {
        User user = users.stream().filter(candidate -> candidate.profileId.equals(profileId)).findFirst().orElse(null);
        if (user == null) {
            throw new Refusal(404, "message", "Profile not found.");
        }
        if (user.associated) {
            throw new Refusal(409, "message", "This profile is already linked to an account.");
        }
        for (JsonElement element : billingAccounts) {
            JsonObject account = element.getAsJsonObject();
            // the app sends the date of birth as ddMMyyyy (RegisterStep3DateOfBirthActivity)
            String accountDateOfBirth = LocalDate.parse(str(account, "dateOfBirth")).format(DateTimeFormatter.ofPattern("ddMMyyyy"));
            if (str(account, "accountNumber").equalsIgnoreCase(identifier) && accountDateOfBirth.equals(dateOfBirth)
                    && str(account, "customerType").equalsIgnoreCase(customerType)) {
                for (User other : users) {
                    if (other.associated && other.accountNumber.equalsIgnoreCase(identifier)) {
                        throw new Refusal(409, "message", "This account is already linked to another profile.");
                    }
                }
                user.associated = true;
                user.accountNumber = str(account, "accountNumber");
                account.getAsJsonArray("subscriptions").forEach(code -> user.subscriptions.add(code.getAsString()));
                return Json.obj("profileId", user.profileId, "email", user.email, "message", "Account linked.");
            }
        }
        throw new Refusal(400, "message", "These details do not match any account.");
    }

    // ---- devices and MPX tokens -----------------------------------------------------------------------

    private static Device device(User user, String deviceId) {
        for (Device device : user.devices) {
            if (device.deviceId.equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    private static JsonObject deviceJson(Device device) {
        return Json.obj("deviceId", device.deviceId, "alias", device.alias,
                "description", URLEncoder.encode(device.description, StandardCharsets.UTF_8),
                "dateRegistered", device.dateRegistered, "model", device.model, "enabled", String.valueOf(device.enabled));
    }

    JsonObject devices(User user, String profileId, String product) {
        sameProfile(user, profileId, 400);
        JsonArray data = new JsonArray();
        for (Device device : user.devices) {
            JsonObject json = deviceJson(device);
            json.addProperty("profileId", user.profileId);
            json.addProperty("product", product);
            data.add(json);
        }
        return Json.obj("data", data);
    }

    JsonObject renameDevice(User user, String profileId, String deviceId, JsonObject body) {
        sameProfile(user, profileId, 400);
        Device device = device(user, deviceId);
        if (device == null) {
            throw new Refusal(404, "message", "Device not found.");
        }
        if (str(body, "alias").trim().isEmpty()) {
            throw new Refusal(400, "message", "Give the device a name.");
        }
        device.alias = str(body, "alias").trim();
        if (body.has("description")) {
            device.description = str(body, "description");
        }
        if (body.has("model")) {
            device.model = str(body, "model");
        }
        return deviceJson(device);
    }

    /** Deregisters the device: its MPX tokens and stream locks end with it. */
    void removeDevice(User user, String profileId, String deviceId) {
        sameProfile(user, profileId, 400);
        Device device = device(user, deviceId);
        if (device == null) {
            throw new Refusal(400, "message", "Device could not be removed.",
                    "errors", Json.arr(Json.obj("defaultMessage", "This device is not registered to your account.")));
        }
        user.devices.remove(device);
        mpxTokens.values().removeIf(token -> token.user == user && token.deviceId.equals(deviceId));
        locks.values().removeIf(lock -> lock.user == user && lock.deviceId.equals(deviceId));
    }

    /** An MPX token for this device, registering it first while the user has room for it. */
    JsonObject mpxToken(User user, String profileId, String deviceId, String description) {
        sameProfile(user, profileId, 400);
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Refusal(400, "code", "invalid_device", "message", "A device id is needed.");
        }
        if (device(user, deviceId) == null) {
            if (user.devices.size() >= limit("deviceLimit")) {
                throw new Refusal(400, "code", "maximum_registration_limit",
                        "message", "You have registered the most devices you can. Remove one to use this device.");
            }
            Device device = new Device();
            device.deviceId = deviceId;
            device.alias = description == null ? "" : description;
            device.description = device.alias;
            device.model = device.alias;
            device.dateRegistered = LocalDate.now(Catalogue.ZONE).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            user.devices.add(device);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mpxTokens.put(token, new Token(user, deviceId, System.currentTimeMillis() + limit("mpxTokenMinutes") * 60_000L));
        return Json.obj("token", token);
    }

    private Token mpx(String token) {
        Token mpx = token == null ? null : mpxTokens.get(token);
        if (mpx == null || mpx.expires < System.currentTimeMillis()) {
            throw new Refusal(401, "code", "invalid_token", "message", "MPX token not valid.");
        }
        return mpx;
    }

    // ---- streams and concurrency locks ----------------------------------------------------------------

    /**
     * The SMIL answer for a stream: the playable URL with a new lock, or an exception the player reports
     * (not entitled, too many streams). A bad MPX token is refused with 401, on which the app gets a new one.
     */
    String select(String mpxToken, String username, String subscriptionCode, String streamUrl, String concurrencyUrl) {
        Token token = mpx(mpxToken);
        if (!token.user.profileId.equals(username)) {
            return smilException("EntitlementValidationError", "The stream was asked for by another user.");
        }
        if (!token.user.subscriptions.contains(subscriptionCode)) {
            return smilException("LicenseNotGranted", "This programme is not part of your subscriptions.");
        }
        long now = System.currentTimeMillis();
        locks.values().removeIf(lock -> lock.expires < now || (lock.user == token.user && lock.deviceId.equals(token.deviceId)));
        long held = locks.values().stream().filter(lock -> lock.user == token.user).count();
        if (held >= limit("concurrentStreams")) {
            return smilException("ConcurrencyLimitViolation", "You are already watching on too many devices.");
        }
        Lock lock = new Lock();
        lock.id = newId("L");
        lock.sequenceToken = UUID.randomUUID().toString();
        lock.lock = UUID.randomUUID().toString();
        lock.user = token.user;
        lock.deviceId = token.deviceId;
        lock.expires = now + lockLifetime();
        locks.put(lock.id, lock);
        int interval = limit("lockIntervalSeconds");
        return "<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\"><head>"
                + meta("updateLockInterval", String.valueOf(interval)) + meta("concurrencyServiceUrl", concurrencyUrl)
                + meta("lockId", lock.id) + meta("lockSequenceToken", lock.sequenceToken) + meta("lock", lock.lock)
                + "</head><body><seq><video src=\"" + streamUrl + "\"/></seq></body></smil>";
    }

    private long lockLifetime() {
        return limit("lockIntervalSeconds") * 3000L;
    }

    private static String meta(String name, String content) {
        return "<meta name=\"" + name + "\" content=\"" + content + "\"/>";
    }

    private static String smilException(String exception, String message) {
        return "<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\"><body><seq><ref src=\"\" title=\"" + message + "\">"
                + "<param name=\"isException\" value=\"true\"/><param name=\"exception\" value=\"" + exception + "\"/>"
                + "<param name=\"responseCode\" value=\"403\"/></ref></seq></body></smil>";
    }

    int streamLocks() {
        long now = System.currentTimeMillis();
        return (int) locks.values().stream().filter(lock -> lock.expires >= now).count();
    }

    /** Keeps a lock alive: the same lock, id and sequence token are asked for, and a new sequence token is given. */
    JsonObject updateLock(String id, String sequenceToken, String encryptedLock) {
        Lock lock = locks.get(id);
        if (lock == null || lock.expires < System.currentTimeMillis() || !lock.sequenceToken.equals(sequenceToken)
                || !lock.lock.equals(encryptedLock)) {
            locks.remove(id);
            return Json.obj("responseCode", 403, "isException", true, "title", "InvalidLock",
                    "description", "The lock has expired or was not recognised.");
        }
        lock.sequenceToken = UUID.randomUUID().toString();
        lock.expires = System.currentTimeMillis() + lockLifetime();
        return Json.obj("updateResponse", Json.obj("id", lock.id, "sequenceToken", lock.sequenceToken, "encryptedLock", lock.lock));
    }

    JsonObject unlock(String id, String encryptedLock) {
        Lock lock = locks.get(id);
        if (lock == null || !lock.lock.equals(encryptedLock)) {
            return Json.obj("responseCode", 404, "isException", true, "title", "InvalidLock", "description", "No such lock.");
        }
        locks.remove(id);
        return Json.obj("unlockResponse", new JsonObject());
    }

    // ---- bookmarks ------------------------------------------------------------------------------------

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(Catalogue.ZONE));
        return format.format(new Date(millis));
    }

    JsonArray bookmarks(String mpxToken, String seasonId) {
        User user = mpx(mpxToken).user;
        JsonArray list = new JsonArray();
        for (JsonObject bookmark : user.bookmarks.values()) {
            if (seasonId == null || seasonId.equals(str(bookmark, "seasonId"))) {
                list.add(bookmark);
            }
        }
        return list;
    }

    void saveBookmark(String mpxToken, JsonObject body) {
        User user = mpx(mpxToken).user;
        String subjectId = str(body, "subjectId");
        JsonObject title = catalogue.titleOf(subjectId);
        if (title == null || !body.has("time") || !body.has("duration")) {
            throw new Refusal(400, "message", "A bookmark needs a known programme, a time and a duration.");
        }
        long time = body.get("time").getAsLong();
        long duration = body.get("duration").getAsLong();
        String seasonId = body.has("seasonId") && !body.get("seasonId").isJsonNull() ? str(body, "seasonId") : null;
        String key = subjectId + "/" + seasonId;
        JsonObject old = user.bookmarks.get(key);
        long now = System.currentTimeMillis();
        user.bookmarks.put(key, Json.obj("ownerId", user.profileId, "userId", user.profileId, "subjectId", subjectId,
                "time", time, "duration", duration, "percentComplete", duration > 0 ? 100f * time / duration : 0f,
                "programId", subjectId, "seriesId", str(title, "id").equals(subjectId) ? null : str(title, "id"),
                "seasonId", seasonId, "added", old != null ? str(old, "added") : timestamp(now), "updated", timestamp(now)));
    }

    // ---- watchlist ------------------------------------------------------------------------------------

    JsonArray watchlist(User user, String profileId) {
        sameProfile(user, profileId, 400);
        JsonArray list = new JsonArray();
        user.watchlist.forEach(list::add);
        return list;
    }

    JsonObject addToWatchlist(User user, JsonObject body) {
        String assetId = str(body, "assetId");
        if (catalogue.item(assetId) == null) {
            throw new Refusal(400, "description", "This programme is no longer available.");
        }
        for (JsonObject entry : user.watchlist) {
            if (str(entry, "assetId").equals(assetId)) {
                throw new Refusal(400, "description", "This programme is already on your watchlist.");
            }
        }
        String added = str(body, "added").isEmpty() ? String.valueOf(System.currentTimeMillis()) : str(body, "added");
        JsonObject entry = Json.obj("id", newId("W"), "added", added, "assetId", assetId);
        user.watchlist.add(entry);
        return entry;
    }

    void removeFromWatchlist(User user, String id) {
        for (Iterator<JsonObject> it = user.watchlist.iterator(); it.hasNext(); ) {
            if (str(it.next(), "id").equals(id)) {
                it.remove();
                return;
            }
        }
        throw new Refusal(404, "message", "This programme is not on your watchlist.");
    }

    // ---- remote record --------------------------------------------------------------------------------

    /** Books a recording on the user's decoder: an event (or the event's series) still to finish, on a channel that allows it. */
    void record(User user, JsonObject body) {
        String smartCard = str(body, "smartCardID");
        boolean ownCard = false;
        for (JsonObject occurrence : user.occurrences) {
            ownCard |= str(occurrence, "serialNumber").equals(smartCard);
        }
        if (!user.associated || !ownCard) {
            throw new Refusal(403, "message", "smartCardID is not entitled to remote record");
        }
        Catalogue.Event event = catalogue.event(str(body, "eventId"));
        if (event == null) {
            throw new Refusal(400, "description", "This programme could not be found.");
        }
        if (event.end < System.currentTimeMillis()) {
            throw new Refusal(400, "description", "This programme has already finished.");
        }
        if (!"true".equals(str(catalogue.channel(event.channel), "remoteRecordEnabled"))) {
            throw new Refusal(400, "description", "Remote record is not available on this channel.");
        }
        String seriesId = str(body, "seriesId");
        if (body.has("seriesId") && !seriesId.equals(event.seriesId)) {
            throw new Refusal(400, "description", "This programme is not part of a series.");
        }
        for (JsonObject recording : user.recordings) {
            if (str(recording, "eventId").equals(event.id) || (!seriesId.isEmpty() && str(recording, "seriesId").equals(seriesId))) {
                throw new Refusal(400, "description", "This programme is already set to record.");
            }
        }
        user.recordings.add(Json.obj("eventId", event.id, "seriesId", seriesId, "smartCardID", smartCard, "title", event.title));
    }
}
