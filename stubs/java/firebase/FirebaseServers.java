// Firebase servers stand-in: the Firebase Installations API (an installation, its auth tokens) and Remote Config's
// fetch endpoint can't be had, so this small server answers in their place, with the values of the Remote Config
// template in stubs/resources/firebase/remote_config.json. The Firebase SDK names its hosts inside the library,
// so the setting that reaches this server is the JVM's own proxy setting for https (https.proxyHost and
// https.proxyPort): it tunnels the SDK's CONNECT to the two hosts and serves TLS with a certificate for them, made
// at start, that HttpsURLConnection's default socket factory trusts while it runs. Plain http calls (the backend
// stand-in) are not proxied. startForApp() starts one and points the app at it.
package firebase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class FirebaseServers extends Dispatcher {

    private static final List<String> HOSTS = Arrays.asList(
            "firebaseinstallations.googleapis.com", "firebaseremoteconfig.googleapis.com");

    /** What the Installations API answers as a token's lifetime. */
    private static final String TOKEN_LIFETIME = "604800s";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> authTokens = new HashSet<>();
    private SSLSocketFactory previousSocketFactory;

    /**
     * Starts the servers on a free port of 127.0.0.1 and sets the https proxy setting to it. Under Robolectric, call
     * it in a test or its set-up: the TLS provider that Robolectric installs for each test makes both ends' TLS.
     */
    public static FirebaseServers startForApp() {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(HOSTS.get(0))
                .addSubjectAlternativeName(HOSTS.get(1))
                .build();
        FirebaseServers servers = new FirebaseServers();
        servers.server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        servers.server.setDispatcher(servers);
        try {
            servers.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Firebase servers stand-in could not start", e);
        }
        servers.previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(servers.server.getPort()));
        return servers;
    }

    /** Stops the servers and takes the setting back: the SDK's hosts can't be had again. */
    public void shutdown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(previousSocketFactory);
        try {
            server.shutdown();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Each connection is a tunnel: its first request is the CONNECT, after which TLS begins. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (request.getMethod().equals("CONNECT")) {
            return HOSTS.contains(request.getRequestLine().split(" ")[1].replaceFirst(":443$", "")) ? new MockResponse()
                    : new MockResponse().setResponseCode(403).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
        }
        // v1/projects/{project}/installations[/{fid}/authTokens:generate], v1/projects/{number}/namespaces/{namespace}:fetch
        List<String> path = request.getRequestUrl().pathSegments();
        try {
            if (path.size() == 4 && path.get(3).equals("installations")) {
                return createInstallation(path.get(2), body(request));
            } else if (path.size() == 6 && path.get(5).equals("authTokens:generate")) {
                return generateAuthToken(path.get(4), request.getHeader("Authorization"));
            } else if (path.size() == 5 && path.get(4).endsWith(":fetch")) {
                return fetch(request.getHeader("X-Goog-Firebase-Installations-Auth"));
            }
            return error(404, "Not found: " + request.getPath());
        } catch (IOException | RuntimeException e) {
            return error(400, "Bad request: " + e);
        }
    }

    private MockResponse createInstallation(String project, JsonObject body) {
        String fid = body.get("fid").getAsString();
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(fid, refreshToken);
        JsonObject answer = new JsonObject();
        answer.addProperty("name", "projects/" + project + "/installations/" + fid);
        answer.addProperty("fid", fid);
        answer.addProperty("refreshToken", refreshToken);
        answer.add("authToken", newAuthToken());
        return json(200, answer);
    }

    private MockResponse generateAuthToken(String fid, String authorization) {
        String refreshToken = refreshTokens.get(fid);
        if (refreshToken == null || !("FIS_v2 " + refreshToken).equals(authorization)) {
            return error(401, "Unknown installation or refresh token");
        }
        return json(200, newAuthToken());
    }

    private MockResponse fetch(String authToken) throws IOException {
        if (!authTokens.contains(authToken)) {
            return error(401, "Missing or unknown installation auth token");
        }
        // Each parameter of the template answers its default value (the template has no conditions).
        JsonObject parameters = read("remote_config.json").getAsJsonObject("parameters");
        JsonObject entries = new JsonObject();
        for (String key : parameters.keySet()) {
            entries.add(key, parameters.getAsJsonObject(key).getAsJsonObject("defaultValue").get("value"));
        }
        JsonObject answer = new JsonObject();
        answer.add("entries", entries);
        answer.addProperty("state", "UPDATE");
        return json(200, answer);
    }

    private JsonObject newAuthToken() {
        String token = UUID.randomUUID().toString();
        authTokens.add(token);
        JsonObject authToken = new JsonObject();
        authToken.addProperty("token", token);
        authToken.addProperty("expiresIn", TOKEN_LIFETIME);
        return authToken;
    }

    /** The request's JSON body; the Installations SDK sends it gzipped. */
    private static JsonObject body(RecordedRequest request) throws IOException {
        InputStream in = request.getBody().inputStream();
        if ("gzip".equals(request.getHeader("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject read(String name) throws IOException {
        try (InputStream in = FirebaseServers.class.getClassLoader().getResourceAsStream("firebase/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static MockResponse error(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", status);
        return json(code, answer);
    }

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
